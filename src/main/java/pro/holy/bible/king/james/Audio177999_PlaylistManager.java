/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent, while CANCEL is acted on at once in onStartCommand. The
 * static sharedPlaylist is the hand-off between steps. LOAD or EXPAND fill it on success, and
 * EXPAND and SAVE read it, so one of them must run first, or setSharedPlaylist must be called.
 * Each step records its progress with setStatus, which writes both the volatile field and the
 * preferences that the static is* helpers read. Each step also ends with a local broadcast.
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
 * Loads, expands and saves audio playlists in the background and reports the
 * outcome through local broadcasts. The current state is also kept in the
 * shared preferences so other components can query it.
 *
 * A MAX_AGE_MILLISECS extra of zero puts no limit on the age of the loaded file;
 * otherwise an older file is reported as STALE and not loaded.
 */
public class Audio177999_PlaylistManager extends IntentService {

	/**
	 * Mirrors the stored status for this instance; broadcastError and the not-loaded broadcast
	 * send this field's name, so the last setStatus before a broadcast decides the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile; savePlaylist also reuses it for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance and stays readable after the service stops.
	 */
	private static Playlist sharedPlaylist;

	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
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
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
	 * with valueOf.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences("pro.holy.bible.king.james.Audio177999.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Uses commit rather than apply, so the new status is written before the broadcast that
	 * usually follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("pro.holy.bible.king.james.Audio177999.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return "pro.holy.bible.king.james.Audio177999.PlaylistManager.";
	}
	
	/**
	 * Sets the max age to 0 explicitly, so loads started through this intent never fall back to
	 * the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
								   null, context, Audio177999_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or expand
	 * already running in onHandleIntent. The cancel intent is still passed to super and later
	 * reaches the empty CANCEL branch.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio177999_PlaylistManager() {
		super("Audio177999_PlaylistManager");
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
	
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent
					.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day.
				long maxAgeMillisecs = intent
					.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading because the cancel flags are set from the main thread
				// while loadPlaylist runs.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					if (playlist != null) {
						Intent result = new Intent();
						result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers calling getSharedPlaylist
						// already see the new playlist.
						sharedPlaylist = playlist;
						result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
						result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(result);
					}

				} else {
				
					// The STATUS extra is whatever loadPlaylist left. For example, a loader that
					// failed without an exception returns null without a new status, so LOADING is
					// sent.
					Intent result = new Intent();
					result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
					result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(result);
				
				}
			
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				// Without a shared playlist, nothing can be expanded, and the else branch reports
				// ERROR_EXPANDING with no filename or id.
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist playlist = null;
				Playlist origPlaylist = sharedPlaylist;
				if (origPlaylist != null) {
					
					playlistId = origPlaylist.id;
					
					int filesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null one does not. With a null
					// filename and the flag true, savePlaylist rejects it and reports ERROR_SAVING
					// after the expand succeeded.
					boolean saveAfterExpanding = (!"".equals(filename)) &&
						intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
					
						Resources res = getResources();
						if (res != null) {
							
							// The expander takes the id, title, author, artwork, description and
							// category from the original playlist and builds the new one from the
							// four parallel resource arrays.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = origPlaylist.author;
								expander.artwork = origPlaylist.artwork;
								expander.description = origPlaylist.description;
								expander.category = origPlaylist.category;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during expand is detected only here, after expand
					// returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// The order is: status EXPANDED, AudioService told, broadcast sent, then an
					// optional save that moves the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The playlist passed on here is the expanded one, which
						// sharedPlaylist below takes as well.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(result);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				
				// Saves whatever sharedPlaylist holds at the time; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				savePlaylist(sharedPlaylist, filename);
				
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
					// canceled in onStartCommand()
			}
		}
	}

	/**
	 * Any missing playlist or filename, or an IOException from save, falls through to ERROR_SAVING
	 * and an error broadcast. Only IOException is caught here.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			try {
				setStatus(PlaylistStatus.SAVING);
				// Stored in the field so that onStartCommand and onDestroy can reach the loader
				// doing the save.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null)
					return;
				loader.save(Audio177999_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(result);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Leaves the loader alone while the status is SAVING, so a save in progress is not marked
	 * cancelled. The expander is cancelled only while it is pending or running.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) 
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
									 
	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow either extra
	 * to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(getActionPrefix() + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(result);
	}
	
	/**
	 * Returns null when the loader was cancelled or failed, when the file is stale, or after an
	 * exception. Only a fresh load notifies AudioService and sets FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load, so the age does not include the time load itself takes.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				long age = now - loader.timestamp;
				// With a limit of 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE.
				// A timestamp ahead of now gives a negative age, which is treated as STALE too.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file is told apart from other I/O errors, and the caller sends
				// NOT_FOUND in the not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
