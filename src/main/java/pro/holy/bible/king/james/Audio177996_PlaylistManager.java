/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any context. A successful load or expand replaces the
 * static currentPlaylist, which a later save writes out, so ACTION_EXPAND and ACTION_SAVE need a
 * playlist set first by a load or by setCurrentPlaylist. A cancel intent is caught in
 * onStartCommand before it reaches the queue and flags the running loader or expander.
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

public class Audio177996_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio177996.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * The status is kept in this preferences file under PREF_KEY_STATUS; setStatus writes it and
	 * readStatus reads it back.
	 */
	private static final String PREFS_NAME = "pro.holy.bible.king.james.Audio177996.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Set only by a cancel request in onStartCommand; once set it stays set for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
	 * main thread, read it to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance between requests and can be read
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;



	/**
	 * Passes a max age of 0, which loadPlaylist treats as accepting any age; without this extra
	 * onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context,	String filename) {
		Intent intent = new Intent(Audio177996_PlaylistManager.ACTION_LOAD, null, context, Audio177996_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}



	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio177996_PlaylistManager() {
		super("Audio177996_PlaylistManager");
	}

	/**
	 * Loads a playlist from a file.
	 * @param filename	The filename to load from.
	 * @param maxAge	The maximum age (in milliseconds) of the playlist to use it; 0 or less accepts any age.
	 * @return			Loaded playlist, or null if it was not found, is too old, was cancelled, or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// The load time is taken before loading, so age is measured from the start of the read. If
		// the loader is cancelled or fails, null is returned without a status change, leaving
		// LOADING. Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
		// exceeds maxAge, status becomes STALE and null is returned; a timestamp in the future
		// gives a negative age and is also STALE.
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
					return playlist;
				long age = now - this.playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The current status name is attached so receivers can tell which failure occurred; filename
	 * and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. The playlist is
	 * wrapped in a new loader held in playlistLoader, and because status is SAVING, onDestroy
	 * leaves that loader alone while it writes.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (this.playlistLoader != null) {
		   try {
		      this.playlistLoader.save(this, filename);
		      setStatus(PlaylistStatus.SAVED);
		      Intent intent = new Intent();
		      intent.setAction(BROADCAST_PLAYLIST_SAVED);
		      intent.addCategory(Intent.CATEGORY_DEFAULT);
		      intent.putExtra(EXTRA_FILENAME, filename);
		      broadcastManager.sendBroadcast(intent);
		   } catch (IOException ex) {
		      ex.printStackTrace();
		      setStatus(PlaylistStatus.ERROR_SAVING);
		      broadcastError(filename, null);
	     }
		}
	}

	/**
	 * commit writes synchronously, so the new status is readable through readStatus as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
	 * with valueOf.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly; this is skipped while status is
		// SAVING so a write in progress runs to completion.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) { //Don't cancel loading while saving
			Playlist.PlaylistLoader.LoaderState cancelledState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			playlistLoader.state = cancelledState;
		}

		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default max age is 24 * 60 * 60000 = 86,400,000 ms, one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000l);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the null result so a cancelled load reports
				// CANCELLED_LOADING as an error rather than PLAYLIST_NOT_LOADED.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (playlist == null) {
					// The attached status tells why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
					// when the loader reported failure.
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			Playlist oldPlaylist = currentPlaylist;
			String oldPlaylistID = null;
			if (oldPlaylist != null) {
				oldPlaylistID = oldPlaylist.id;
				// Each array ID defaults to 0 when absent, so callers supply all four resource
				// arrays for getStringArray to succeed.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when requested and the filename is not empty; a null
				// filename passes this test and is then rejected by savePlaylist with
				// ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (this.cancelled) { //cancelled by ACTION_CANCEL, stop now
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander keeps the old playlist's ID and title, and its author,
						// artwork, description and category are copied so the expanded playlist
						// carries the same metadata.
						this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (this.playlistExpander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							this.playlistExpander.author = oldPlaylist.author;
							this.playlistExpander.artwork = oldPlaylist.artwork;
							this.playlistExpander.description = oldPlaylist.description;
							this.playlistExpander.category = oldPlaylist.category;
							newPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancellation during expansion wins over any result, so a built playlist is
				// discarded when the expander reports cancelled.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then currentPlaylist is replaced and the
						// expanded broadcast sent.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast and overwrites the status
						// with SAVING, then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries a null
				// playlist ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist the last load, expand or setCurrentPlaylist left in place.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}



	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting behind queued work. The cancel intent is still passed to super and queued, and
	 * onHandleIntent ignores it; stopSelf then leads to onDestroy, which cancels again if work is
	 * still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				Playlist.PlaylistLoader.LoaderState cancelledState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				this.playlistLoader.state = cancelledState;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}



}
