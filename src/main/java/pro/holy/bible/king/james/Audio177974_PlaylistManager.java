/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load or expand that succeeds stores its
 * result in the static currentPlaylist, and later expand and save requests read it, so they need a
 * prior load or setCurrentPlaylist. Each stage writes a PlaylistStatus both to a field and to a
 * private SharedPreferences file, so the static isLoading, isSaving and isExpanding checks work
 * without a service instance. ACTION_CANCEL is acted on in onStartCommand, which flags the active
 * loader or expander so the worker can stop early.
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

public class Audio177974_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio177974.PlaylistManager.";
	
	
	private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.";
	
	
	/**
	 * Name of the SharedPreferences file that holds the status as an enum name under the
	 * PREFERENCE_STATUS key.
	 */
	private static final String PREFERENCE_FILE = "pro.holy.bible.king.james.Audio177974.PlaylistManager";
	
	
	private static final String PREFERENCE_STATUS = "STATUS";
	
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	
	/**
	 * Long extra read by ACTION_LOAD. A value of zero or less accepts a saved playlist of any age;
	 * when the extra is absent it defaults to 86400000 ms, which is 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	
	/**
	 * Boolean extra for ACTION_EXPAND; when true and EXTRA_FILENAME is set, the expanded playlist
	 * is also saved to that file in the same worker pass.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	
	/**
	 * Cancel intents take effect in onStartCommand, not on the worker queue.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	/**
	 * Every broadcast below is sent only through LocalBroadcastManager with CATEGORY_DEFAULT
	 * added, so it reaches receivers in this app process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	
	
	
	
	/**
	 * Static so it outlives each service instance and can be read through getCurrentPlaylist; each
	 * successful load or expand replaces it, as does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	
	private LocalBroadcastManager broadcaster;
	
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	
	private volatile Playlist.PlaylistExpander expander;
	
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	private volatile boolean cancelled;
	
	
	public Audio177974_PlaylistManager() {
		super("Audio177974_PlaylistManager");
	}
	
	
	/**
	 * Sends a max age of 0, so loadPlaylist accepts the saved file however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio177974_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// Handled here and not in onHandleIntent because IntentService runs queued intents one
			// at a time on its worker thread, so a cancel queued there would only be seen after
			// the current load or expand ended.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				cancelled = true;
				
				// Setting the state lets the worker's isCancelled checks report the cancel.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				
				if (expander != null) {
					expander.cancel();
				}
				
				
				stopSelf();
			}
		}
		
		// The superclass still queues the cancel intent; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is persisted before any work, so isLoading reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An absent extra means a 24-hour limit; createLoadIntent always sends 0, which
				// removes the limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// An empty or missing name ends as ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					
					// Cancellation takes precedence over a returned playlist, so a playlist loaded
					// just before a cancel is neither broadcast nor stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						
						broadcastLoaded(filename, playlist);
					} else {
						
						
						// With no cancel and no playlist, EXTRA_STATUS carries whatever
						// loadPlaylist set: STALE for a file older than the limit, NOT_FOUND or
						// ERROR_LOADING. If the loader failed without throwing, the status stays
						// LOADING.
						final Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(intentNotLoaded);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// snapshot of the playlist to expand
				final Playlist sourcePlaylist = currentPlaylist;
				
				
				// Expanding needs a playlist that was already loaded or set.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					
					// Kept for the error broadcasts below.
					final String playlistId = sourcePlaylist.id;
					
					
					// Each id names a string array in the app's resources; the four arrays are
					// passed to the expander as files, titles, descriptions and track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING and writes nothing.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					
					
					
					Playlist expandedPlaylist = null;
					
					
					// A cancel that arrived before expanding began stops here, and the return
					// skips the result checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// The expander is stored in the field before work starts, so a cancel
							// from onStartCommand or onDestroy can reach it.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								
								// Metadata that the constructor does not take is copied from the
								// source playlist.
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.artwork = sourcePlaylist.artwork;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							
						}
					}
					
					
					// Cancellation is checked before the null test, so a cancelled expand reports
					// CANCELLED_EXPANDING even when no playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						
						// Notified with the expanded playlist, before broadcastExpanded replaces
						// currentPlaylist with it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						broadcastExpanded(expandedPlaylist);
						
						// The save moves the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and treats a null currentPlaylist or filename as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	
	
	
	/**
	 * EXTRA_STATUS holds the status field at call time, so setStatus must run first. The filename
	 * and playlist id extras are added only when non-null, so receivers must cope without them.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * Only a non-null playlist is announced; it becomes currentPlaylist, and the intent carries
	 * just its id, while the playlist itself is reachable through getCurrentPlaylist.
	 */
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}
	
	
	/**
	 * Like broadcastExpanded, but the intent also carries the filename.
	 */
	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}
	
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the saved
	 * timestamp is recent enough; otherwise it returns null, with any reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The clock is read before load, so the time spent reading the file does not add
				// to its age.
				final long nowMillisecs = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to return
				} else {
					final long loadedMillisecs = loader.timestamp;
					final long ageMillisecs = nowMillisecs - loadedMillisecs;
					
					// Example: with maxAgeMillisecs 86400000 and a timestamp 3600000 ms before
					// now, the age of 3600000 is within range, so the playlist is FRESH. A
					// timestamp 90000000 ms back, or one later than now (negative age), gives
					// STALE unless the limit is zero or less.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						
						// AudioService learns of each fresh load before the LOADED broadcast goes
						// out.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Writes through a new PlaylistLoader that wraps the playlist. This replaces the loader field,
	 * which onDestroy leaves uncancelled while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name is mapped back with valueOf.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				return PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	
	/**
	 * Updates the field used in broadcast extras and persists the name with commit, which writes
	 * synchronously, so a static read right afterwards sees the new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				
				editor.commit();
			}
		}
	}
	
	
	
	@Override
	public void onDestroy() {
		
		// While the status is SAVING, the loader holding the save is not marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		
		// A pending or running expander is cancelled so its own checks see the stop.
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		

		super.onDestroy();
	}
	
}
