/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and may reject it by age. An expand rebuilds the static current playlist
 * from four string-array resources through Playlist.PlaylistExpander and can then save it. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, and the static
 * isLoading, isSaving and isExpanding queries read it from there. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the running loader and expander and stops the
 * service.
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

public class Audio177982_PlaylistManager extends IntentService {

private static final String ACTION_BASE_PLAYLISTMANAGER = "pro.holy.bible.king.james.Audio177982.PlaylistManager.action.";

static final String ACTION_LOAD = ACTION_BASE_PLAYLISTMANAGER
+ "LOAD";

static final String ACTION_SAVE = ACTION_BASE_PLAYLISTMANAGER
+ "SAVE";

private static final String ACTION_CANCEL = ACTION_BASE_PLAYLISTMANAGER
+ "CANCEL";

private static final String ACTION_EXPAND = ACTION_BASE_PLAYLISTMANAGER
+ "EXPAND";

private static final String BROADCAST_PLAYLISTMANAGER = "pro.holy.bible.king.james.Audio177982.PlaylistManager.broadcast.";

static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLISTMANAGER
+ "PLAYLIST_LOADED";

static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLISTMANAGER
+ "PLAYLIST_NOT_LOADED";

static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLISTMANAGER
+ "PLAYLIST_SAVED";

static final String BROADCAST_ERROR = BROADCAST_PLAYLISTMANAGER
+ "ERROR";

static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLISTMANAGER
+ "PLAYLIST_EXPANDED";

/**
 * Extra keys use their own base without the Audio177982 segment, so the prefix from
 * getActionPrefix does not match them.
 */
private static final String EXTRA_BASE_PLAYLISTMANAGER = "pro.holy.bible.king.james.PlaylistManager.extra.";

private static final String EXTRA_STATUS = EXTRA_BASE_PLAYLISTMANAGER
+ "STATUS";

private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_BASE_PLAYLISTMANAGER
+ "FILES_RES_ID";

private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_BASE_PLAYLISTMANAGER
+ "TITLES_RES_ID";

private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_BASE_PLAYLISTMANAGER
+ "DESCRIPTIONS_RES_ID";

private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_BASE_PLAYLISTMANAGER
+ "TRACK_TYPES_RES_ID";

static final String EXTRA_FILENAME =
        EXTRA_BASE_PLAYLISTMANAGER + "FILENAME";

private static final String EXTRA_PL_ID = EXTRA_BASE_PLAYLISTMANAGER
+ "PLAYLIST_ID";

private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_PLAYLISTMANAGER
+ "SAVE_AFTER_EXPANDING";

private static final String EXTRA_MAX_AGE_MILLISECS =
EXTRA_BASE_PLAYLISTMANAGER + "MAX_AGE_MILLISECS";

private static final String PREFS_PLAYLIST_MANAGER = "pro.holy.bible.king.james.Audio177982.PlaylistManager";

private static final String PREF_STATUS = "STATUS";

/**
 * Used only when a LOAD intent has no max-age extra; createLoadIntent always sets 0, which turns
 * the age check off.
 */
private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;//one day

/**
 * Set in onCreate; every result and error goes out through this local broadcaster, so only
 * receivers registered in this process get them.
 */
private LocalBroadcastManager broadcaster;

/**
 * Builds an explicit LOAD intent for this service; the max age of 0 makes loadPlaylist accept a
 * file of any age.
 */
static Intent createLoadIntent(final Context context,
        final String filename) {

    Intent loadIntent = new Intent(ACTION_LOAD, null,
            context, Audio177982_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return loadIntent;
}

/**
 * Static, so the playlist outlives a single service instance and can be read through
 * getCurrentPlaylist; a successful load or expand replaces it, and EXPAND and SAVE work on it.
 */
private static Playlist currentPlaylist;

/**
 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
 * while onHandleIntent uses them on the worker thread.
 */
private volatile Playlist.PlaylistLoader loader;

private volatile Playlist.PlaylistExpander expander;

private volatile boolean cancelled;

/**
 * Holds the last status passed to setStatus; the static queries read the preferences copy instead.
 */
private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

public Audio177982_PlaylistManager() {
    super("Audio177982_PlaylistManager");
}

/**
 * Common start of every action and broadcast name, so a receiver can match this service's traffic
 * by prefix.
 */
public static String getActionPrefix() {
    return "pro.holy.bible.king.james.Audio177982.PlaylistManager.";
}

/**
 * Returns null when the loader is cancelled or fails, the file is missing or unreadable, or the
 * file is too old. Only the missing, unreadable, stale and fresh cases set a status, so a
 * cancelled or failed loader leaves the LOADING status that the caller set.
 */
private Playlist loadPlaylist(final String filename,
        long maxAgeMillisecs) {

    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
        try {

            // The current time is read before the file so that time spent loading does not count
            // toward the age.
            long nowMillisecs = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            long ageMillisecs = nowMillisecs - loader.timestamp;

            // With the one-day default of 86400000, a file stamped 90000000 ms ago is STALE, and
            // so is a timestamp in the future, which gives a negative age; a max age of 0 skips
            // this test.
            if (maxAgeMillisecs > 0L
                    && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the playlist before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }

    return playlist;
}

/**
 * Sends an ERROR broadcast carrying the current status name, so receivers can tell which step
 * failed; the filename and playlist id are attached only when known.
 */
private void broadcastError(final String filename,
        final String playlistID) {

    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
        errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
        errorIntent.putExtra(EXTRA_PL_ID, playlistID);
    }

    broadcaster.sendBroadcast(errorIntent);
}

/**
 * Sets the playlist that a later EXPAND or SAVE will use.
 */
static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
}

/**
 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
 * playlist is wrapped in a loader and written, ending either in SAVED plus a SAVED broadcast or in
 * ERROR_SAVING plus an error broadcast.
 */
private void savePlaylist(final Playlist playlist,
        final String filename) {

    if (playlist == null || filename == null
            || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    setStatus(PlaylistStatus.SAVING);

    loader = new Playlist.PlaylistLoader(playlist);

    if (loader == null) {
        return;
    }

    try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent
                .setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(
                playlistSavedIntent);

    } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}

/**
 * Uses commit, which writes synchronously, so the stored status is in place before setStatus
 * returns and other components calling getStatus see it.
 */
private void setStatus(final PlaylistStatus s) {
    status = s;
    SharedPreferences prefs = getSharedPreferences(
            PREFS_PLAYLIST_MANAGER,
            MODE_PRIVATE);
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(PREF_STATUS, s.name());
            editor.commit();
        }
    }
}

static boolean isExpanding(ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
}

static Playlist getCurrentPlaylist() {
    return currentPlaylist;
}

/**
 * EXPANDING counts as loading here and also as saving in isSaving, and an expand can end in a
 * save.
 */
static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus s = getStatus(cw);
    return s == PlaylistStatus.LOADING
            || s == PlaylistStatus.EXPANDING;
}

static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus s = getStatus(cw);
    return s == PlaylistStatus.SAVING
            || s == PlaylistStatus.EXPANDING;
}

/**
 * Maps the enum name stored by setStatus back with valueOf; when nothing is stored, or there is no
 * preferences object, the result is UNKNOWN.
 */
private static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(
            PREFS_PLAYLIST_MANAGER,
            MODE_PRIVATE);
    if (prefs != null) {
        if (prefs.contains(PREF_STATUS)) {
            s = PlaylistStatus
                    .valueOf(prefs
                            .getString(
                                    PREF_STATUS,
                                    s.name()));
        }
    }
    return s;
}

@Override
public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager
            .getInstance(this);
}

/**
 * The loader is not marked cancelled while status is SAVING. A pending or running expander is
 * always cancelled, and onHandleIntent then reports the cancel.
 */
@Override
public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
        if (loader != null
                && (loader.isPending() || loader.isRunning())) {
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

        Playlist playlist = null;

        final String action = intent.getAction();

        // LOADING is stored first so that isLoading is true for the whole read; a null or empty
        // filename ends with ERROR_LOADING and an error broadcast.
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);

            final long maxAgeMillisecs = intent
                    .getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename,
                    maxAgeMillisecs);

            // Checked after loadPlaylist returns: a cancel from onStartCommand or onDestroy turns
            // any result, even a loaded playlist, into CANCELLED_LOADING and an error broadcast.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander
                            .isCancelled())) {
                setStatus(
                        PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {

                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent
                            .setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    playlistLoadedIntent.putExtra(EXTRA_PL_ID,
                            playlist.id);

                    broadcaster.sendBroadcast(
                            playlistLoadedIntent);
                }
            } else {
                // The status name in this broadcast tells NOT_FOUND, STALE and ERROR_LOADING
                // apart.
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent
                        .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(
                        EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(
                        EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(
                        playlistNotLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            // Works on the static current playlist, so a LOAD or setCurrentPlaylist must come
            // first; with none, the expand ends in ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);

            playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(
                        PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is kept aside because playlist is later reassigned to the expanded result or
            // null, and the error broadcasts still need it.
            String playlistID = playlist.id;

            int filesResourceID = intent.getIntExtra(
                    EXTRA_FILES_RESOURCE_ID, 0);

            int titlesResourceID = intent.getIntExtra(
                    EXTRA_TITLES_RESOURCE_ID, 0);

            int descriptionsResourceID = intent
                    .getIntExtra(
                            EXTRA_DESCRIPTIONS_RESOURCE_ID,
                            0);

            int trackTypesResourceID = intent
                    .getIntExtra(
                            EXTRA_TRACK_TYPES_RESOURCE_ID,
                            0);

            String filename = intent
                    .getStringExtra(EXTRA_FILENAME);

            // A save is requested only when the boolean extra is set and the filename is not
            // empty. A null filename still passes this test and is then rejected by savePlaylist
            // with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

            // A cancel that arrived before the expansion skips the work entirely.
            if (cancelled) {
                setStatus(
                        PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
                return;
            } else {

                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] filenames = resources
                                    .getStringArray(filesResourceID);

                            String[] titles = resources
                                    .getStringArray(titlesResourceID);

                            String[] descriptions = resources
                                    .getStringArray(descriptionsResourceID);

                            String[] trackTypeNames = resources
                                    .getStringArray(trackTypesResourceID);

                            // The expander takes the current playlist's descriptive fields so that
                            // the rebuilt playlist keeps them; the four arrays, read from
                            // resources by the ids in the intent, supply the tracks.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            playlist = expander.expand(filenames,
                                    titles,
                                    descriptions,
                                    trackTypeNames).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // A cancel during expansion is checked before a null result, so it is reported as
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(
                        PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (playlist == null) {
                setStatus(
                        PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            // On success AudioService is told first, then currentPlaylist is replaced and EXPANDED
            // is broadcast; the optional save then writes the expanded playlist.
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {

                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent
                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                playlistExpandedIntent.putExtra(EXTRA_PL_ID,
                        playlist.id);

                broadcaster.sendBroadcast(
                        playlistExpandedIntent);
            }

            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {

            // Saves the static current playlist under the filename extra; savePlaylist sets SAVING
            // again and handles a missing playlist or filename.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent
                    .getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }
}

/**
 * Runs on the main thread before the intent is queued, so a cancel takes effect while
 * onHandleIntent is still busy; the cancel intent is still passed to super and later ignored by
 * onHandleIntent.
 */
@Override
public int onStartCommand(final Intent intent,
        final int flags, final int startId) {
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
            // stopSelf ends the service, after which onDestroy repeats the cancel checks.
            stopSelf();
        }
    }
    return super
            .onStartCommand(intent, flags, startId);
}

}
