/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each through local broadcasts whose actions start with getPrefix(). Progress is kept
 * as a PlaylistStatus, both in a volatile field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any ContextWrapper without the
 * service instance. A successful LOAD or EXPAND stores its result in the static currentPlaylist,
 * which a later EXPAND or SAVE works on, so one of them must come first. CANCEL is acted on in
 * onStartCommand, on the main thread, by flagging the loader and expander the worker is using.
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

public class Audio177927_PlaylistManager extends IntentService {
    public Audio177927_PlaylistManager() {
        super("Audio177927_PlaylistManager");
    }

    /**
     * Static so the playlist outlives this service instance, which the system may destroy between
     * intents; written after a successful load or expansion and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * reports a cancelled status.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

	/**
	 * Prefix for action and broadcast names only; extras use the separate
	 * pro.holy.bible.king.james.PlaylistManager.extra keys, so receivers must match both forms.
	 */
	public static String getPrefix() {
		return "pro.holy.bible.king.james.Audio177927.PlaylistManager."; //$NON-NLS-1$
	}

	/**
	 * Builds an explicit LOAD intent for this service; its maximum age of 0 turns off the
	 * staleness test in loadPlaylist, unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
	    Intent loadPlaylist = new Intent(getPrefix() + "action.LOAD", null, context, Audio177927_PlaylistManager.class); //$NON-NLS-1$
        loadPlaylist.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fileName); //$NON-NLS-1$
        loadPlaylist.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //$NON-NLS-1$
        return loadPlaylist;
	}

    /**
     * Sends the status current at call time, so callers set the status first; file name and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR"); //$NON-NLS-1$
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
        if (fileName != null) {
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fileName); //$NON-NLS-1$
        }
        if (playlistId != null) {
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId); //$NON-NLS-1$
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null when the loader was cancelled or failed, when the data is stale, or on an I/O
     * error; each of these cases except the early cancel return records its own status
     * first.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        PlaylistStatus newStatus;
        try {
            // Taken before loading, so the age is measured from when the request began rather than
            // when reading finished.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // Here status is left unchanged, so it stays at the LOADING set by onHandleIntent.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age
            // exceeds maxAge and the result is STALE; a timestamp later than now gives a negative
            // age and is also STALE. A maxAge of 0 or less skips the test.
            long loaderAge = now - loader.timestamp;
            if (maxAge > 0 && (loaderAge < 0 || loaderAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name fails at once; the SAVE and EXPAND paths rely on
        // this for a missing currentPlaylist or file name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader reference, so a CANCEL during the save flags this loader, though
        // onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fileName); //$NON-NLS-1$
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the preference in step; commit writes synchronously, so getStatus sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("pro.holy.bible.king.james.Audio177927.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
    }

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException for
	 * any string that is not a PlaylistStatus name, so only enum names may be written under this
	 * key.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("pro.holy.bible.king.james.Audio177927.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (settings != null) {
			String statusKey = "STATUS";
			if (settings.contains(statusKey)) {
				status = PlaylistStatus.valueOf(settings.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is
		// cancelled, then any active expansion.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * This is where we do the work! This will run on a background thread.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) { //$NON-NLS-1$
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
                // The default applies only when the extra is missing: 24*60*60*1000 = 86,400,000
                // ms, one day.
                final long maxAge = intent.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000L); //$NON-NLS-1$
                if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
                	return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Checked before the null result, so a cancelled load reports CANCELLED_LOADING
                // rather than PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
                	return;
                }

                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader failed without throwing.
                    broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
                    broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fileName); //$NON-NLS-1$
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }

                if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so a receiver calling getCurrentPlaylist already
					// finds it.
					setCurrentPlaylist(playlist);
					broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fileName); //$NON-NLS-1$
					broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //$NON-NLS-1$
					broadcaster.sendBroadcast(broadcast);
				}
            } else if ((getPrefix() + "action.EXPAND").equals(action)) { //$NON-NLS-1$
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            		return;
            	}
				// Captured before expansion so error broadcasts name the original playlist.
				String playlistId = playlist.id;
                // All four array resources must be supplied; a missing extra defaults to 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0); //$NON-NLS-1$
                int titlesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0); //$NON-NLS-1$
                int descriptionsResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); //$NON-NLS-1$
                int trackTypesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); //$NON-NLS-1$
                String fileName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
                // A null file name passes this test and savePlaylist then reports ERROR_SAVING,
                // while an empty name skips saving.
                boolean saveToFile = !"".equals(fileName) //$NON-NLS-1$
                        && intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); //$NON-NLS-1$
                Playlist expanded = null;
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
                } else {
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The constructor takes only id and title, so the remaining metadata
							// is copied across before expanding.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.category = playlist.category;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
                // The expander may have been cancelled from onStartCommand while expand ran; that
                // outcome wins over any result.
                if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
                	return;
                }

                if (expanded != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
					Intent broadcast = new Intent();
					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one, so a later SAVE writes the
					// expanded form.
					setCurrentPlaylist(expanded);
					broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expanded.id); //$NON-NLS-1$
					broadcaster.sendBroadcast(broadcast);

					// Saving follows the EXPANDED broadcast, so status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveToFile) {
                        savePlaylist(expanded, fileName);
            		}
                } else {
                	// Reached when resources were unavailable or build returned null.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) { //$NON-NLS-1$
            	setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
                savePlaylist(currentPlaylist, fileName);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) { //$NON-NLS-1$
            	// Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the running loader
     * or expander instead of waiting behind it; super still queues the intent, which
     * onHandleIntent then ignores.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) { //$NON-NLS-1$
            	cancelled = true;
				if (loader != null) {
				    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
