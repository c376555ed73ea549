/*
 * Runs playlist loading, expansion and saving as queued background requests, reporting each
 * outcome through local broadcasts. Requests are intents whose action is the shared prefix plus
 * LOAD, EXPAND, SAVE or CANCEL. onHandleIntent handles them one at a time on the worker thread,
 * while CANCEL is also caught in onStartCommand to set flags the worker checks. The loaded or
 * expanded playlist sits in a static field, and EXPAND and SAVE act on whatever it holds, so a
 * LOAD or setCurrentPlaylist must come first. Each status change is written to shared preferences
 * so the static isLoading, isSaving and isExpanding can read it from any context.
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

import pro.holy.bible.king.james.Playlist.PlaylistExpander;
import pro.holy.bible.king.james.Playlist.PlaylistLoader;

public class Audio177955_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or expander while the worker thread is using it.
	 */
	private volatile PlaylistLoader			loader;
	private volatile PlaylistExpander		expander;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus	status;
	private volatile boolean		cancelled;

	/**
	 * Static, so it outlives each service instance and is visible through getCurrentPlaylist; a
	 * successful load or expansion replaces it.
	 */
	private static Playlist			currentPlaylist;

	public static String
	getActionPrefix()
	{
		return "pro.holy.bible.king.james.Audio177955.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist is used
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio177955_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, the file is missing or unreadable, or
	 * the saved copy is too old; the status set here tells the caller which case it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist pl = null;
		if(loader == null) return null;
		try {
			final long now = System.currentTimeMillis();
			loader.load(Audio177955_PlaylistManager.this, filename);
			if(loader.isCancelled() || loader.hasFailed()) return null;
			final long saved = loader.timestamp;
			// Example: with maxAgeMillis 86400000 and a playlist saved two hours ago, age is
			// 7200000, within range, so the result is FRESH; a timestamp later than now gives a
			// negative age and counts as STALE.
			final long age = now-saved;
			if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				pl = loader.getPlaylist(Audio177955_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			}
	    } catch(FileNotFoundException ex) {
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    } catch(IOException ex) {
	    	ex.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    }
		return pl;
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller must set status first, because its name goes out with the broadcast so
		// receivers can tell failures apart.
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	public Audio177955_PlaylistManager() {
		super("Audio177955_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	static void
	setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A playlist and a non-empty file name are required; otherwise ERROR_SAVING is broadcast
	 * without writing. Success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the file
	 * name.
	 */
	private void savePlaylist(Playlist p, String fname) {
		if(p == null || fname == null || "".equals(fname)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(p);
		if(loader == null) return;
		try {
			loader.save(Audio177955_PlaylistManager.this, fname);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fname);
			broadcastManager.sendBroadcast(intent);
		} catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fname, null);
		}
	}

	/**
	 * Sets the local object status variable and the value in shared preferences
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the stored status is updated before the next step of the
		// request runs.
		SharedPreferences prefs = getSharedPreferences("pro.holy.bible.king.james.Audio177955.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean
	isExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist
	getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean
	isLoading(ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts both here and in isSaving; an expansion can end in a save when
		// SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean
	isSaving(ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the current Playlist Manager status from shared preferences.
	 */
	private static PlaylistStatus
	readStatus(ContextWrapper wrapper)
	{
		// UNKNOWN is returned when nothing has been stored yet, as before the first request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("pro.holy.bible.king.james.Audio177955.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here before any intent is handled, since every result path sends its broadcast
		// through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled, so a save in progress is left
		// alone on shutdown.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				// A missing extra means a one-day limit (24*60*60*1000 = 86400000 ms); intents
				// from createLoadIntent carry 0 instead.
				final long max_age_mills = intent.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, max_age_mills);
				// Checked after loading returns, so a CANCEL that arrived during the load reports
				// CANCELLED_LOADING instead of a loaded or not-loaded result.
				if(cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					 setStatus(PlaylistStatus.CANCELLED_LOADING);
					 broadcastError(filename, null);
					 return;
				}

				// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes out
				// with PLAYLIST_NOT_LOADED so receivers learn why.
				if(playlist == null) {
					intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
					intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}

				if(playlist != null) {
					intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
					intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intent);
				}
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Each resource id defaults to 0 when absent; the four string arrays read from
				// these ids are handed to expand together.
				final int files_res_id = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_res_id = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptions_res_id = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int track_types_res_id = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
				// A null file name passes this test; savePlaylist then reports ERROR_SAVING for
				// it.
				final boolean shouldSave = !"".equals(filename) &&
					intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources res = getResources();
					if(res != null) {
						// The expander starts from the current playlist's id and title and is
						// given its description, artwork, author and category before expanding.
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if(expander != null) {
							final String[] summaries = res.getStringArray(files_res_id);
							final String[] titles = res.getStringArray(titles_res_id);
							final String[] descriptions = res.getStringArray(descriptions_res_id);
							final String[] track_types = res.getStringArray(track_types_res_id);
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expandedPlaylist = expander.expand(summaries, titles, descriptions, track_types).build();
						}
					}
				}
				// Reports originalPlaylistId, the id of the playlist that was being expanded,
				// since currentPlaylist is replaced only on success.
				if(expander != null && expander.isCancelled()) {
					 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					 broadcastError(null, originalPlaylistId);
					 return;
				}
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener receives the expanded playlist, which currentPlaylist
					// becomes too.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(intent);
					// The save runs after the EXPANDED broadcast in the same worker call, so
					// status moves on to SAVING and then SAVED or ERROR_SAVING.
					if(shouldSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself; with no current playlist it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME"));
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
