/*
 * Runs playlist loading, expansion and saving on one background worker and reports each result
 * through local broadcasts. Load, expand and save requests arrive as intents handled in order; a
 * cancel request is also acted on at once in onStartCommand by setting flags the worker checks.
 * The current playlist is held in a static field that a successful load or expansion replaces and
 * a save reads. Each step also writes a status name to shared preferences, so the static
 * isLoading, isExpanding and isSaving queries work without a service instance.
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

public class Audio177916_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio177916.PlaylistManager.";
	
	// Extras use a prefix without the "Audio177916" part
	private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.";
	
	/**
	 * Each action runs one branch of onHandleIntent; ACTION_CANCEL is also caught earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Times 1000 this gives the default maximum age, 86,400,000 milliseconds, which is one day.
	 */
	private static final long SECS_PER_DAY = 86400;
	
	/**
	 * Receivers of these broadcasts find the last status name under the status extra, where one is
	 * set, and the filename or playlist id where one applies.
	 */
	public static final String BC_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BC_ACTION_PLAYLIST_LOADED = BC_ACTION_PREFIX + "PLAYLIST_LOADED",
			BC_ACTION_PLAYLIST_NOT_LOADED = BC_ACTION_PREFIX + "PLAYLIST_NOT_LOADED",
			BC_ACTION_PLAYLIST_EXPANDED = BC_ACTION_PREFIX + "PLAYLIST_EXPANDED",
			BC_ACTION_PLAYLIST_SAVED = BC_ACTION_PREFIX + "PLAYLIST_SAVED",
			BC_ACTION_PLAYLIST_ERROR = BC_ACTION_PREFIX + "ERROR";
	
	private static final String PREFS_NAME = "pro.holy.bible.king.james.Audio177916.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager mBroadcaster;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist mPlaylist;
	/**
	 * Volatile because the cancel flags are set on the main thread in onStartCommand and read on
	 * the worker thread.
	 */
	private volatile boolean mCancelled;
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio177916_PlaylistManager() {
		super("Audio177916_PlaylistManager");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is written first so the static queries see LOADING while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Despite the variable name, the value is in milliseconds and is compared with a
				// millisecond difference in loadPlaylist; zero or less turns the age check off.
				final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, SECS_PER_DAY * 1000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeSecs);
					// Cancellation takes precedence over the result, so a playlist loaded just
					// before a cancel is dropped rather than broadcast.
					if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// A null playlist without cancellation means stale, missing or unreadable;
						// the status extra tells receivers which.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						mBroadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion builds on the playlist set by the last successful load or
				// expansion; if none is set, ERROR_EXPANDING is broadcast.
				final Playlist basePlaylist = mPlaylist;
				if (basePlaylist != null) {
					boolean saveAfterExpanding = false;
					// Kept in a local so the error broadcasts below can name the base playlist
					// after the expander has run.
					String basePlaylistID = basePlaylist.id;
					Playlist expandedPlaylist = null;
					final Resources resources;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null one passes, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if ((resources = getResources()) != null) {
						mExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (mExpander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							// The expander takes the id and title in its constructor, and these
							// descriptive fields are copied from the base playlist so the expanded
							// playlist keeps them.
							mExpander.description = basePlaylist.description;
							mExpander.author = basePlaylist.author;
							mExpander.category = basePlaylist.category;
							mExpander.artwork = basePlaylist.artwork;
							expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// The expander's own flag is checked after expanding, so a cancel that arrives
					// during expansion reports CANCELLED_EXPANDING instead of a result.
					if (mExpander != null && mExpander.isCancelled() == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notified with the expanded playlist, before mPlaylist is replaced by
							// it in broadcastPlaylistExpanded.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
								broadcastPlaylistExpanded(expandedPlaylist);
							// Saving uses the expanded playlist directly, and savePlaylist sets
							// SAVING and then SAVED or ERROR_SAVING over the EXPANDED status.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent reaches the worker, after
				// any earlier queued load or expansion.
				final Playlist playlist = mPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once on
		// any loader or expander the worker is using.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mLoader != null)
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (mExpander != null)
					mExpander.cancel();
				this.stopSelf();
			}
		}
		// Every intent, a cancel included, is still passed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the loaded playlist, or null when loading was cancelled, failed, found a stale file
	 * or hit an I/O error, with the status saying which.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeSecs) {
		Playlist playlist = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				// The current time is read before load, so a file written during the load can give
				// a negative difference and be treated as stale.
				long currentTimeMillis = System.currentTimeMillis();
				mLoader.load(Audio177916_PlaylistManager.this, filename);
				if (mLoader.isCancelled() || mLoader.hasFailed())
					return null;
				long deltaTimeMillis = currentTimeMillis - mLoader.timestamp;
				// Example: with a limit of 86,400,000 and a timestamp 90,000,000 milliseconds old,
				// the difference is over the limit, so the status is STALE and null is returned.
				if (maxAgeSecs > 0 && (deltaTimeMillis < 0 || deltaTimeMillis > maxAgeSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The listener in AudioService is told of the playlist here, before
				// broadcastPlaylistLoaded makes it the current one.
				playlist = mLoader.getPlaylist(Audio177916_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for NOT_FOUND to be set apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The status extra carries whatever status was set last, so callers set the error or cancel
	 * status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		mBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current here, before the broadcast is sent, so receivers
			// can read it through getCurrentPlaylist.
			mPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
	 * through a loader wrapping the playlist and broadcasts PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces mLoader, so a cancel arriving now would mark this saving
			// loader as cancelled.
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader != null) {
				try {
					mLoader.save(Audio177916_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BC_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					mBroadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up in onCreate, so broadcasts can be sent only after the service is created.
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so a pending write is not marked cancelled when the
		// service stops.
		if (mStatus != PlaylistStatus.SAVING && mLoader != null) {
			if (mLoader.isPending() || mLoader.isRunning()) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null) {
			if (mExpander.isPending() || mExpander.isRunning()) {
				mExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * The status is kept both in memory for the broadcasts and in shared preferences for the
	 * static queries; commit writes it before returning.
	 */
	private void setStatus(final PlaylistStatus status) {
		mStatus = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return mPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		mPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Expansion also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Expansion also counts as saving, since an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The maximum age of zero skips the staleness check, so a load from this intent succeeds
	 * however old the file is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio177916_PlaylistManager.ACTION_LOAD, null, context, Audio177916_PlaylistManager.class);
		intent.putExtra(Audio177916_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio177916_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
