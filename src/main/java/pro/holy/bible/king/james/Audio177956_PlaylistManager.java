package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each request on one worker thread in arrival order, except cancel, which onStartCommand
 * handles at once on the main thread. Progress is written to private preferences so that other
 * components can read it through the static isLoading, isSaving and isExpanding checks.
 */
public class Audio177956_PlaylistManager extends IntentService {

    /** The name of the action prefix. */
    private static final String       ACTION_PREFIX      =
                                       "pro.holy.bible.king.james.Audio177956.PlaylistManager.";

    /** The prefix of the extra names. */
    private static final String       EXTRA_PREFIX       =
                                       "pro.holy.bible.king.james.PlaylistManager.";

    /** The name of the load action. */
    private static final String       ACTION_LOAD        = ACTION_PREFIX + "action.LOAD";

    /** The name of the extra containing the filename. */
    private static final String       EXTRA_FILENAME     =
                                       EXTRA_PREFIX + "extra.FILENAME";

    /** The name of the extra containing the maximum age in ms to load. */
    private static final String       EXTRA_MAX_AGE_MILLISECS =
                                       EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** The name of the expand action. */
    private static final String       ACTION_EXPAND      = ACTION_PREFIX + "action.EXPAND";

    /** The name of the extra containing the files resource identifier. */
    private static final String       EXTRA_FILES_RES_ID =
                                       EXTRA_PREFIX + "extra.FILES_RES_ID";

    /** The name of the extra containing the titles resource identifier. */
    private static final String       EXTRA_TITLES_RES_ID =
                                       EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /** The name of the extra containing the descriptions resource identifier. */
    private static final String       EXTRA_DESCRIPTIONS_RES_ID =
                                       EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /** The name of the extra containing the types resource identifier. */
    private static final String       EXTRA_TRACK_TYPES_RES_ID =
                                       EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /** The name of the save-after-expanding flag extra. */
    private static final String       EXTRA_SAVE_AFTER_EXPANDING =
                                       EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** The name of the save action. */
    private static final String       ACTION_SAVE        = ACTION_PREFIX + "action.SAVE";

    /** The name of the cancel action. */
    private static final String       ACTION_CANCEL      = ACTION_PREFIX + "action.CANCEL";

    /** The default maximum age in ms (1 day) of a playlist. */
    private static final long         DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /** The prefix for broadcast actions. */
    private static final String       BROADCAST_PREFIX   = ACTION_PREFIX + "broadcast.";

    /** The name of the action broadcast when an error occurs. */
    public static final String BROADCAST_ERROR        = BROADCAST_PREFIX + "ERROR";

    /** The name of the action broadcast upon playlist load. */
    public static final String BROADCAST_PLAYLIST_LOADED =
                                       BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** The name of the action broadcast upon unsuccessful playlist load. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
                                       BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** The name of the action broadcast upon playlist expansion. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
                                       BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** The name of the action broadcast upon playlist save. */
    public static final String BROADCAST_PLAYLIST_SAVED =
                                       BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** The name of the extra containing the status. */
    public static final String EXTRA_STATUS           = EXTRA_PREFIX + "extra.STATUS";

    /** The name of the extra containing the playlist id. */
    public static final String EXTRA_PLAYLIST_ID      =
                                       EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /** The name of the preferences. */
    private static final String       PREF_NAME          = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /** The name of the preference containing the status. */
    private static final String       PREF_STATUS        = "STATUS";

    /** The PlaylistManager's current status. */
    private volatile PlaylistStatus   status             = PlaylistStatus.UNKNOWN;

    /** The PlaylistManager's current playlist. */
    private static Playlist           currentPlaylist;

    /** The object for broadcasting status updates. */
    private android.support.v4.content.LocalBroadcastManager
                                      broadcastManager;

    /** Worker object, used for cancellation. */
    private volatile Playlist.PlaylistExpander expander;

    /** Worker object, used for cancellation. */
    private volatile Playlist.PlaylistLoader   loader;

    /** Whether or not we've been cancelled. */
    private volatile boolean          cancelled;

    /**
     * Sets the PlaylistManager's current playlist.
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist is held in a static field, so it outlives this service and is shared by
        // every instance. Load and expand also replace it directly, without going through this
        // setter.
        currentPlaylist = playlist;
    }

    /**
     * Gets the PlaylistManager's current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates the load intent.
     * @param  context  the context
     * @param  filename the filename
     * @return          the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                                Audio177956_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns off the staleness check in loadPlaylist, so a file created
        // by this intent is accepted however old it is. Without this extra, onHandleIntent would
        // fall back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the action prefix.
     * @return the action prefix
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Loads a playlist file.
     * @param filename       the filename
     * @param maxAgeMillisec the maximum age in ms
     *
     * @return the playlist, or null if unable to load
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it from
        // another thread while load is still running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is read before loading, so the time the load itself takes is not
                // counted toward the playlist's age.
                long systemTime = System.currentTimeMillis();

                // Get the playlist
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means the stored timestamp lies in the future. It is treated
                    // as stale in the same way as an age above the limit. For example, with a
                    // limit of 86,400,000 ms, a file saved 90,000,000 ms ago is stale.
                    long age = systemTime - loader.timestamp;

                    if (maxAgeMillisec > 0 && (age < 0
                                               || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // A null is still returned after a cancel, a failure or a stale result. In
                        // those cases the caller sends the not-loaded broadcast, which carries the
                        // status set here.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass. If
                // the order were swapped, a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Broadcast an error.
     * @param filename   the filename or null
     * @param playlistId the playlist identifier or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so callers must set the error status
        // before calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a playlist to file.
     * @param playlist the playlist
     * @param filename the filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field. While the status is SAVING, onDestroy leaves this
            // loader alone, but an explicit cancel still marks it as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

                // This return keeps a successful save from reaching the error status and the error
                // broadcast below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This point is reached after an invalid argument or after an IOException during the
        // write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store it in preferences
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                                                       Context.MODE_PRIVATE);

        if (prefs != null) {
            // Save to preferences
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a status check from another component made right
                // after this call already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status.
     * @param  contextWrapper the context wrapper
     * @return                the status
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME,
                                                       Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws if the stored name does not match a current PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Whether the manager is currently expanding.
     * @param  contextWrapper the context wrapper
     * @return true when expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the manager is currently saving or expanding.
     * @param  contextWrapper the context wrapper
     * @return true when saving or expanding
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the manager is currently loading or expanding.
     * @param  contextWrapper the context wrapper
     * @return true when loading or expanding
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An IntentService must always have a constructor that calls super("name")
     * and takes no parameters.
     *
     */
    public Audio177956_PlaylistManager() {
        // This name becomes the name of the IntentService worker thread.
        super("Audio177956_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed. Only a load or an
        // expansion is cancelled here.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expanding
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an invalid request still
                // passes briefly through LOADING before reaching ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Load
                Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

                // Undo if we were cancelled
                if (cancelled || (loader != null && loader.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // A cancelled expander left over from an earlier expand request also aborts this
                // load.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    // Successfully loaded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Make it the current playlist
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Unable to load

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist was loaded last. If none has been loaded,
                // the request ends with ERROR_EXPANDING and the error broadcast carries no
                // identifiers.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    Resources res = getResources();
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns off saving here. A null filename still passes
                    // this test, and savePlaylist then rejects it as an error.
                    boolean saveAfterExpanding =
                                "".equals(filename) ? false
                                : intent.getBooleanExtra(
                                          EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled during intent handling?
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null && res != null) {
                        // The expander is stored in a field so that a cancel arriving from the
                        // main thread during expand can reach it.
                        expander =
                            new Playlist.PlaylistExpander(playlist.id,
                                                          playlist.title);

                        if (expander != null) {
                            // A resource ID left at its default of 0 is not valid, so
                            // getStringArray would throw Resources.NotFoundException.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);

                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;

                            // Expand playlist
                            expandedPlaylist = expander.expand(files, titles,
                                                               descriptions,
                                                               trackTypes)
                                                                  .build();
                        }
                    }

                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast the expanded playlist
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one only after the cancel
                            // check above has passed.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save after expanding?
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Unable to expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancel worker objects

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels a running load or expansion a second
                // time.
                stopSelf();
            }
        }

        // The superclass call still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
