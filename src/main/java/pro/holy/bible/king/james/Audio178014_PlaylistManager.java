/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress from any context. A load puts its result in the static currentPlaylist.
 * A later expand reads that playlist, rebuilds it from string-array resources, hands it to
 * AudioService and can save it. A save writes currentPlaylist to a file. Cancel intents are acted
 * on in onStartCommand, where they flag the active loader or expander.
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

/*
 * Loads, expands and saves the playlist.
 * This class does its work in a separate thread to keep the UI responsive.
 */
public class Audio178014_PlaylistManager extends IntentService {

	// Various action and broadcast codes...
	public static String getActionPrefix() { return "pro.holy.bible.king.james.Audio178014.PlaylistManager."; }
	/**
	 * Request actions that onHandleIntent dispatches on; each starts with the prefix returned by
	 * getActionPrefix.
	 */
	private static final String ACTION_LOAD = "pro.holy.bible.king.james.Audio178014.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "pro.holy.bible.king.james.Audio178014.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "pro.holy.bible.king.james.Audio178014.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "pro.holy.bible.king.james.Audio178014.PlaylistManager.action.CANCEL";
	/**
	 * Outcome actions sent through LocalBroadcastManager; the error and not-loaded broadcasts
	 * carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a prefix without the Audio178014 segment, so they do not start with
	 * getActionPrefix().
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long
	private static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME"; // String
	private static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS"; // String
	private static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID"; // String
	private static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID"; // int
	private static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID"; // int
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int
	private static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
	/**
	 * Private preferences file that keeps the last status under PREF_STATUS for readStatus.
	 */
	private static final String PREFERENCES_NAME = "pro.holy.bible.king.james.Audio178014.PlaylistManager";
	private static final String PREF_STATUS = "STATUS"; // String
	
	public Audio178014_PlaylistManager() {
		super("Audio178014_PlaylistManager"); // Required
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted
	 * whatever its timestamp; an intent without this extra defaults to one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio178014_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets this, and nothing here clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must cope
	 * with either one being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The synchronous write means that when a broadcast sent after this call is delivered,
	 * readStatus in another component already sees the new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit(); // Synchronously commit
			}
		}
	}
	
	/**
	 * EXPANDING counts as loading and as saving too, so during an expand all three checks return
	 * true; FRESH or SAVED makes all three false.
	 */
	static boolean isExpanding(final ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus loadingStatus = readStatus(context);
		return ((loadingStatus == PlaylistStatus.LOADING) || (loadingStatus == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus loadingStatus = readStatus(context);
		return ((loadingStatus == PlaylistStatus.SAVING) || (loadingStatus == PlaylistStatus.EXPANDING));
	}
	// Reads the last status stored in the shared preferences.
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN; the stored value is always a name written by setStatus,
		// which valueOf maps back to the enum.
		if ((settings != null) && settings.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not flagged while status is SAVING, because savePlaylist also stores its
		// writer in the loader field.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Playlist can be loaded from a file
			if (ACTION_LOAD.equals(action)) {
				// The status is set before the filename is checked, so an empty request is still
				// recorded as LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				// Get parameters...
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Get maximum age of loaded file before it is considered stale
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L)); // Default to 1 day
								
				// First load up playlist from filename...
				Playlist playlist = null;
				// loadPlaylist sets its own status and returns non-null only when the file is
				// fresh.
				if ((filename != null) && !"".equals(filename)) playlist = loadPlaylist(filename, maxAgeMillis);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// If load was cancelled...
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					// Cancellation takes priority: a playlist that was already read is dropped and
					// currentPlaylist is left unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
				
						// Broadcast successful completion; the playlist can then be retrieved with getCurrentPlaylist().
						if (playlist != null) {
							final Intent notificationIntent = new Intent();
							notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							notificationIntent.putExtra(EXTRA_FILENAME, filename);
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(notificationIntent);
						}
					}
					else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, plus a loader that failed
						// without throwing and left LOADING; receivers tell these apart by
						// EXTRA_STATUS.
						final Intent notificationIntent = new Intent();
						notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notificationIntent.putExtra(EXTRA_STATUS, status.name());
						notificationIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notificationIntent);
					}
				}
			}

			// Playlist can be expanded with its files, titles, descriptions, and track types.
			// This service can be passed parameters to expand and possibly save the playlist.
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get parameters...
				Playlist anotherPlaylist;
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one the request ends with ERROR_EXPANDING and no ids.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each id defaults to 0, which getStringArray rejects, so callers must supply
					// all four array resources.
					final int filesStringArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesStringArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsStringArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesStringArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); // May be null
					
					// An empty filename forces false; a null filename keeps the extra's value, and
					// savePlaylist then rejects it with ERROR_SAVING after the expanded broadcast.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); // Only save if filename is specified
					
					// This check runs before an expander is created, so a cancel that arrives
					// earlier skips the resource reads.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						anotherPlaylist = null;
						return;
					}
					else if (playlist != null) {
						
						// Resources is required for looking up strings in string arrays
						final Resources resources = getResources();
						if (resources != null) {
						
							// The expander is stored in the field so that onStartCommand and
							// onDestroy can cancel it while expand runs; it takes id, title,
							// author, description, category and artwork from the current playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								
								final String[] files = resources.getStringArray(filesStringArrayResId);
								
								// Get string resources
								final String[] titles = resources.getStringArray(titlesStringArrayResId);
								final String[] descriptions = resources.getStringArray(descriptionsStringArrayResId);
								final String[] trackTypes = resources.getStringArray(trackTypesStringArrayResId);
								
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								
								// expand receives the four arrays side by side, and build produces
								// a new Playlist; the old one is left untouched.
								anotherPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								
							} else anotherPlaylist = null;
							
						} else anotherPlaylist = null;
						
					} else anotherPlaylist = null;
					
					// A cancelled expander wins even when a playlist was built, so neither
					// AudioService nor currentPlaylist sees the result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (anotherPlaylist != null) {
							// The order is EXPANDED, then AudioService, then the currentPlaylist
							// swap and broadcast, then an optional save that moves the status on
							// to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist.
							AudioService.onPlaylistExpanded(anotherPlaylist);
							
							// Broadcast successful completion; the playlist can then be retrieved with getCurrentPlaylist().
							if (anotherPlaylist != null) { // SHOULD ALWAYS BE TRUE BECAUSE OF IF BLOCK ABOVE
								final Intent notificationIntent = new Intent();
								notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = anotherPlaylist;
								notificationIntent.putExtra(EXTRA_PLAYLIST_ID, anotherPlaylist.id);
								broadcaster.sendBroadcast(notificationIntent);
							}
							
							// Handle save
							if (saveAfterExpanding) savePlaylist(anotherPlaylist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
	
			// Save playlist to file
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist checks for a null playlist and an empty filename itself and reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			// Cancelling is handled in onStartCommand()
			else if (ACTION_CANCEL.equals(action)) {}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Intents are handled one at a time, so a cancel queued behind a running load would
			// wait for it to finish; here it takes effect at once by flagging the running work.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches the empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	// Loads playlist from file
	// Returns the playlist or null
	// Sets the status accordingly
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				loader.load(Audio178014_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) { // If loading was not cancelled and did not fail...
					final long ageMillis = now - loader.timestamp;
					// With a one-day limit (86,400,000 ms) and a timestamp 90,000,000 ms old, age
					// exceeds the limit, giving STALE and a null result; a timestamp in the future
					// (negative age) is stale too.
					if ((maxAgeMillis > 0)
					&&  ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) { // If file is older than maxAgeMillis, consider it stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(Audio178014_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// If the loader was cancelled or failed without throwing, this returns null and the status
		// stays LOADING.
		return playlist;
	}
	
	/**
	 * This is static so it outlives each service instance between intents; other components read
	 * and replace it through the two accessors.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

	private void savePlaylist(final Playlist playlist, final String filename) {
		final boolean doSave = !((playlist == null) || (filename == null) || "".equals(filename));
		if (doSave) {
			setStatus(PlaylistStatus.SAVING);
			// Writing reuses the loader field, which onDestroy leaves alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio178014_PlaylistManager.this, filename);
					// SAVED is written before the broadcast so receivers checking isSaving already
					// get false.
					setStatus(PlaylistStatus.SAVED);
					final Intent notificationIntent = new Intent();
					notificationIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notificationIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notificationIntent);
				}
				catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else if (playlist != null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
