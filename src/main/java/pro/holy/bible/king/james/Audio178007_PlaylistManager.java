/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can read it from any context. A loaded or expanded playlist goes into a
 * static field that the expand and save actions read, so a load or setCurrentPlaylist must come
 * first. A cancel intent is caught in onStartCommand on the main thread, which flags the loader
 * and expander that the worker thread checks after each step.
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

public class Audio178007_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for the action and broadcast names below, so receivers must filter on exactly
	 * these strings.
	 */
	static public String getActionPrefix() {
	    return "pro.holy.bible.king.james.Audio178007.PlaylistManager.";
	}

	static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static private final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them; all are
	 * sent with CATEGORY_DEFAULT.
	 */
	static private final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Preference file and key where setStatus writes the status enum's name and readStatus reads
	 * it back.
	 */
	static private final String PREFERENCES_NAME = "pro.holy.bible.king.james.Audio178007.PlaylistManager";
	static private final String PREFERENCES_KEY_STATUS = "STATUS";

	static public final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Private, so only createLoadIntent sets it, and always to 0, which turns off the staleness
	 * check; a load intent without it falls back to the default of 86,400,000 ms, one day.
	 */
	static private final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public Audio178007_PlaylistManager() {
		// The name given to super names the IntentService worker thread.
		super("Audio178007_PlaylistManager");
	}

	/**
	 * Assigned in onCreate; every broadcast path depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives this service instance, which stops once its queue is empty; expand and
	 * save read it, while load and expand replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Max age 0 means a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio178007_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever no fresh playlist results: stale, not found, IO error, cancelled or
	 * failed. In the last two cases no status is set here, so it stays LOADING. Example: with a
	 * max age of 86,400,000 and loadTime minus timestamp of 90,000,000, the age is over the limit,
	 * so the status is STALE and the result is null; a negative age, meaning a timestamp in the
	 * future, is treated as stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// UNKNOWN serves as the marker for no exception, so the status is overwritten only
			// when one of the catches ran.
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(Audio178007_PlaylistManager.this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long playlistAge = loadTime - loader.timestamp;
						if ((maxAgeInMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeInMillis))) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.getPlaylist(Audio178007_PlaylistManager.this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService hears of the playlist before onHandleIntent sends
							// BROADCAST_PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Sends whatever status is current, so callers set the error status first, as each caller in
	 * this class does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio178007_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails straight away with ERROR_SAVING. A new
	 * loader wraps the playlist and replaces the loader field, and the SAVING status stops
	 * onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio178007_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so other components can query it
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in an
	 * automatic save.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		if (!loading) {
			PlaylistStatus status = readStatus(context);
			if (status == PlaylistStatus.LOADING) {
				loading = true;
			} else if (status == PlaylistStatus.EXPANDING) {
				loading = true;
			}
		}
		return loading;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		if (!saving) {
			PlaylistStatus status = readStatus(context);
			if (status == PlaylistStatus.SAVING) {
				saving = true;
			} else if (status == PlaylistStatus.EXPANDING) {
				saving = true;
			}
		}
		return saving;
	}

	/**
	 * A missing key gives UNKNOWN; otherwise the stored name is turned back into the enum with
	 * valueOf.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCES_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// A save in progress is left to finish; a pending or running load is cancelled by setting
		// its state directly.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies.
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// The instance-wide cancelled flag, a cancelled loader or a cancelled expander
					// from an earlier expand in this same instance all mark the load as cancelled.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Status here is STALE, NOT_FOUND, ERROR_LOADING or still LOADING, and
						// receivers get it in EXTRA_STATUS.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist summaryPlaylist = currentPlaylist;
				String summaryPlaylistId = null;
				if (summaryPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					summaryPlaylistId = summaryPlaylist.id;
					// Each id defaults to 0 when absent, so callers must supply all four string
					// array ids for getStringArray to resolve.
					int filesResId = 0;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
					int titlesResId = 0;
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
					int descriptionsResId = 0;
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
					int trackTypesResId = 0;
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
					String filename = null;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean autoSave = false;
					// An empty filename turns off auto-save; a null filename still reads the
					// extra, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						autoSave = false;
					} else {
						autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					// A cancel received before the expand starts ends the request here, with no
					// expander built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, summaryPlaylist.id);
						return;
					} else if (summaryPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(summaryPlaylist.id, summaryPlaylist.title);
							if (expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// The summary's metadata is copied onto the expander so the built
								// playlist keeps it.
								expander.title = summaryPlaylist.title;
								expander.author = summaryPlaylist.author;
								expander.description = summaryPlaylist.description;
								expander.category = summaryPlaylist.category;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Catches a cancel that arrived while expand was running.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, summaryPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then currentPlaylist is replaced by the
							// expanded playlist and the broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (autoSave) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, summaryPlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever load or expand last stored; if none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which also cancels any running loader or expander
				// unless a save is in progress.
				stopSelf();
			}
		}
		// super queues every intent, a cancel included, for onHandleIntent, which ignores
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
