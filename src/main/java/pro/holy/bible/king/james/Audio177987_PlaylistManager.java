/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. A load reads a file with Playlist.PlaylistLoader and keeps the
 * result only if its timestamp is recent enough. An expand builds a new playlist from four
 * string-array resources, starting from the playlist held in a static field. A save writes that
 * playlist back to a file. Cancel requests are caught in onStartCommand on the main thread, where
 * they set a flag and cancel the current tasks so the worker's checks see it. Each status change
 * is also written to shared preferences so other components can query progress through the static
 * helpers.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio177987_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is the prefix from getActionPrefix plus a suffix;
     * getActionPrefix returns a literal, so calling it from these static initializers is fine.
     */
    static final String ACTION_LOAD    = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE    = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL  = getActionPrefix() + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS are used both on incoming intents and on
     * outgoing broadcasts.
     */
    static final String EXTRA_FILENAME      = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file name; the PREF_NAME_STATUS key holds the name of a PlaylistStatus constant
     * as written by setStatus.
     */
    static final String PREF_NAME_PLAYLIST_MANAGER = "pro.holy.bible.king.james.Audio177987.PlaylistManager";
    static final String PREF_NAME_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; this fits in an int before widening and is the
     * fallback when a load intent has no max-age extra.
     */
    static final long   DEFAULT_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any service instance and is shared through getLoadedPlaylist and
     * setLoadedPlaylist; the expand action starts from it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the last value passed to setStatus, which broadcastError and the not-loaded
     * broadcast put in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public Audio177987_PlaylistManager() {
        super("Audio177987_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "pro.holy.bible.king.james.Audio177987.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio177987_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every branch ends in a broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING, playlistTask holds the loader that savePlaylist is writing with, so it is
        // left alone; otherwise only a pending or running task is marked cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistTask != null) {
            if (playlistTask.isPending() || playlistTask.isRunning()) {
                playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
                // A null or empty filename is reported at once with ERROR_LOADING and nothing is
                // read.
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING;
                    // if the loader reports failure without an exception, the status stays
                    // LOADING.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // check if the task was cancelled during loading
                    if (cancelled
                            || (playlistTask != null && playlistTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        // Any of the three cancel signals discards the loaded result, even when
                        // loading succeeded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getLoadedPlaylist see the new one.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell a stale file from a missing or unreadable
                        // one.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // use the playlist currently loaded in memory.
                final Playlist currentPlaylist = getLoadedPlaylist();
                // The id is kept separately so the later error broadcasts can still name the
                // playlist.
                String currentPlaylistId = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                }

                if (currentPlaylist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // check if the task was cancelled before expanding
                    if (cancelled) {
                        // The cancel flag comes from onStartCommand; checking here avoids reading
                        // the resource arrays at all.
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander starts from the current id and title, and the lines
                            // below copy the remaining metadata so the expanded playlist keeps it.
                            expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expandTask != null) {
                                String[] filesArray =
                                        resources.getStringArray(filesResId);
                                String[] titlesArray =
                                        resources.getStringArray(titlesResId);
                                String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray =
                                        resources.getStringArray(trackTypesResId);
                                expandTask.description = currentPlaylist.description;
                                expandTask.artwork = currentPlaylist.artwork;
                                expandTask.category = currentPlaylist.category;
                                expandTask.author = currentPlaylist.author;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types, each read from the resource id given in the intent.
                                playlist = expandTask.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }

                    // check if the task was cancelled during expanding
                    if (expandTask != null
                            && expandTask.isCancelled()) {
                        // Checked again because onStartCommand can cancel expandTask while expand
                        // is still running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast goes
                        // out and before the static field is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        if (savePlaylistAfterExpanding) {
                            // This runs on the same worker thread, so the status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING, and the saved broadcast
                            // follows the expanded one.
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // Expanding needs a playlist in memory, from an earlier load or
                    // setLoadedPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in the static field; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, saveFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent; super still queues it, and the cancel
        // branch of onHandleIntent does nothing.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistTask != null) {
                playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // Stopping leads to onDestroy, which cancels any task still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistTask field, which is why onDestroy skips it while the status is
            // SAVING.
            playlistTask = new Playlist.PlaylistLoader(playlist);
            if (playlistTask != null) {
                try {
                    playlistTask.save(this, filename);
                    // SAVED is set before the broadcast, so receivers that read the stored status
                    // see the final value.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // On a write error the status becomes ERROR_SAVING and the error broadcast
                    // names the file.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name, so callers set the status before
        // calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long nowMillis = 0;

        playlistTask = new Playlist.PlaylistLoader();
        if (playlistTask != null) {
            try {
                // The time is taken just before reading, and the age is now minus the file's
                // timestamp. Example: with maxAge 86,400,000 and a timestamp 3,600,000 ms earlier,
                // fileAge is 3,600,000, so the file is FRESH.
                nowMillis = System.currentTimeMillis();
                playlistTask.load(this, filename);
                if (!playlistTask.isCancelled()
                        && !playlistTask.hasFailed()) {
                    long fileAge = nowMillis - playlistTask.timestamp;

                    // A negative age, meaning a timestamp in the future, counts as STALE unless
                    // maxAge is 0 or less.
                    if (maxAge <= 0
                            || (fileAge >= 0 && fileAge <= maxAge)) {
                        // load the playlist
                        playlist = playlistTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent replaces
                        // the static field and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // previous version was too old to use
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Static, so other components can read the playlist without a service instance.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These helpers read the stored status rather than the instance field, so they work from any
     * component with a context, even when no service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (pref != null) {
            // With no stored key the result is UNKNOWN; valueOf needs the exact constant name,
            // which setStatus writes through name().
            if (pref.contains(PREF_NAME_STATUS)) {
                String name = pref.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
                value = PlaylistStatus.valueOf(name);
            }
        }
        return value;
    }

    /**
     * The field and the stored value are updated together; commit writes synchronously, so the new
     * status is stored before the broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREF_NAME_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_STATUS, status.name());
                editor.commit();
            }
        }
    }

}
