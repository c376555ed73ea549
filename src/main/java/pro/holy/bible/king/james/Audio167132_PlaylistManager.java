/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus, written
 * both to a field and to a private SharedPreferences file; the static helpers read that file so
 * other components can ask whether work is under way without a service instance. A playlist that
 * is loaded or expanded is held in a static field shared by all instances and is also handed to
 * AudioService. Cancellation arrives through onStartCommand on the main thread, which sets a flag
 * and cancels the active loader or expander, and onHandleIntent checks these between steps.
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

public class Audio167132_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL;
    private static final String ACTION_EXPAND;
    private static final String ACTION_LOAD;
    /**
     * Action names use this prefix, but extra keys use EXTRA_PREFIX, which lacks the Audio167132
     * part, so receivers must use these exact keys.
     */
    private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio167132.PlaylistManager.";
    private static final String ACTION_SAVE;
    private static final String BROADCAST_ERROR
            = "pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED
            = "pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "pro.holy.bible.king.james.Audio167132.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    /**
     * setStatus writes the status under SHARED_PREFERENCES_STATUS in this file, and readStatus
     * reads it back.
     */
    private static final String SHARED_PREFERENCES_FILE_NAME
            = "pro.holy.bible.king.james.Audio167132.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty. It is replaced after a successful load, a successful expand, or a
     * setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. Nothing here
     * resets it, so once set it stays true for the rest of this instance's queued jobs.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN for each instance, while the persisted copy may still hold the last value
     * written by an earlier instance.
     */
    private volatile PlaylistStatus status;

    static {
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
        EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
        currentPlaylist = null;
    }

    public Audio167132_PlaylistManager() {
        super("Audio167132_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, whose test needs
     * maxAgeMillisecs > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio167132_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, not the field, so it works while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException for a
     * string that is not a constant name, and in this code only setStatus writes the key, always
     * with status.name().
     */
    private static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFERENCES_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this, and Android calls onCreate before any intent is
        // delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            int loadedFilesResId;
            Playlist playlist;
            Resources resources;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default is used only when the extra is absent. createLoadIntent always
                // supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, so a load cancelled partway reports
                // CANCELLED_LOADING even if a playlist came back. The expander is also checked
                // because one can remain from an earlier EXPAND job in the same instance.
                if (cancelled || ((loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. If the loader failed without throwing, it is still LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs currentPlaylist to be set by an earlier load or by
                // setCurrentPlaylist. Without one it ends at the final else with ERROR_EXPANDING
                // and no ids.
                playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistID = null;
                boolean saveAfterExpanding = false;
                if (oldPlaylist != null) {
                    oldPlaylistID = oldPlaylist.id;
                    // A missing extra gives id 0, for which Resources.getStringArray throws
                    // Resources.NotFoundException, so callers must pass all four array ids.
                    loadedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so the flag is still read;
                    // savePlaylist then refuses the null name and reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander takes only the id and title. The other metadata is
                            // copied before expand so the built playlist keeps it.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);
                            if (expander != null) {
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                expander.category = oldPlaylist.category;
                                playlist = expander
                                        .expand(resources.getStringArray(loadedFilesResId),
                                                resources.getStringArray(titlesResId),
                                                resources.getStringArray(descriptionsResId),
                                                resources.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }
                    // The expander stays null only when getResources returned null; playlist is
                    // then null and the result is ERROR_EXPANDING. A cancelled expander leaves
                    // currentPlaylist as it was.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast is sent, so a receiver that calls
                                // getCurrentPlaylist gets the expanded playlist.
                                currentPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }
                            // The save runs on the same worker thread right after the broadcast,
                            // so the status goes EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING. isSavingOrExpanding covers both phases.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist. If none is set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // No work remains at this point: onStartCommand already handled the cancel on the
                // main thread before queuing this intent.
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING and the loader is
        // pending or running, so a loader in the middle of a save is not flagged.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null
                || !(this.loader.isPending() || this.loader.isRunning())
                || this.loader == null)) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only when it is pending or running.
        if (!(this.expander == null
                || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is busy with an earlier job, so a
        // cancel acts at once instead of waiting its turn in the queue. The intent is still passed
        // to super and queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Worked example: with maxAgeMillisecs 1000, now 5000 and loader.timestamp 3500, diff is 1500,
     * which exceeds 1000, so the result is STALE and null. A timestamp later than now gives a
     * negative diff and is also STALE. A max age of 0 or less skips the test.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load starts, so time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long diff = now - this.loader.timestamp;
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent checks for
                    // cancellation and sets currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Replaces this.loader with one built around the playlist, so onDestroy and cancellation then
     * act on the save. A null playlist, a null or empty filename, or an IOException falls through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status name is always attached. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The field is set before the preferences are written. commit writes synchronously, so once it
     * returns, a readStatus call from another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFERENCES_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
}
