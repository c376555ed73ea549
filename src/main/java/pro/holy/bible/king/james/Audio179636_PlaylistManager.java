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
public class Audio179636_PlaylistManager extends IntentService {
    /**
     * This is volatile because it is written on the worker thread and read in onDestroy on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Actions that can be taken on the service.
     */
    private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio179636.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the shared preferences holding the status.
     */
    private static final String PREFERENCES_NAME = "pro.holy.bible.king.james.Audio179636.PlaylistManager";

    /**
     * Broadcast actions.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Parameters to the service's actions.
     */
    public static final String PARAM_PREFIX = "pro.holy.bible.king.james.PlaylistManager.";
    public static final String PARAM_FILENAME = PARAM_PREFIX + "extra.FILENAME";
    public static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";
    public static final String PARAM_STATUS = PARAM_PREFIX + "extra.STATUS";

    /**
     * Maximum file age, in milliseconds, indicating that the age of the file does not
     * matter, that is, any file, no matter how stale, will be considered valid.
     * {@link #createLoadIntent(Context, String)} uses this value.
     */
    public static final long MAX_AGE_CONSIDERED_NOT_STALE = 0;

    /**
     * Age of a file, in milliseconds, beyond which it will be considered "stale." One
     * day = 86,400,000 milliseconds.
     */
    public static final long MAX_AGE_CONSIDERED_STALE_IN_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * These are volatile so that onStartCommand and onDestroy, on the main thread, see the loader
     * or expander that the worker created and can cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    /**
     * Being static, this outlives the service instance. An IntentService stops once its queue is
     * empty, but later requests can still expand or save this playlist.
     */
    private static Playlist currentPlaylist;

    public Audio179636_PlaylistManager() {
        super("Audio179636_PlaylistManager");
    }

    /**
     * Convenience method to create the {@link Intent} needed to load a playlist.
     *
     * @param context  Object implementing {@link Context}. Usually the calling {@link android.app.Activity}.
     * @param filename The name of the file to read the playlist from.
     * @return The appropriately configured {@link Intent}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0 as the maximum age means the file is accepted however old it is.
        Intent intent = new Intent(Audio179636_PlaylistManager.ACTION_LOAD, null, context, Audio179636_PlaylistManager.class);
        intent.putExtra(Audio179636_PlaylistManager.PARAM_FILENAME, filename);
        intent.putExtra(Audio179636_PlaylistManager.PARAM_MAX_AGE_MILLISECS, Audio179636_PlaylistManager.MAX_AGE_CONSIDERED_NOT_STALE);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads a playlist.
     *
     * @param filename Name of the file from which to load a playlist.
     * @param maxAge   Age of the file, in milliseconds, beyond which it will be considered
     *                 "stale." A constant value of {@link #MAX_AGE_CONSIDERED_NOT_STALE}
     *                 means the age is irrelevant (in other words, if the file is found,
     *                 then return it).
     * @return The loaded playlist as a {@link Playlist} object, or null if the
     * playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return playlist;

        try {
            long currentTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Stop if loading was cancelled or failed.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
            // Determine whether the file is stale.
            long age = currentTime - playlistLoader.timestamp;
            // A positive maxAge turns the staleness check on; zero accepts any file. A
            // modification time in the future gives a negative age and also counts as stale.
            // Example: with maxAge 86,400,000 and a file modified 25 hours ago, the age is
            // 90,000,000, which is above the limit, so the file is marked STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                // Skip over this file if it's stale.
                setStatus(PlaylistStatus.STALE);
                playlist = null;
            }
            else {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Make the playlist available outside of this service.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }

        return playlist;
    }

    /**
     * The broadcast carries the status set just before this call, so receivers can tell which
     * operation failed and how.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio179636_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio179636_PlaylistManager.PARAM_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(Audio179636_PlaylistManager.PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio179636_PlaylistManager.PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, is reported as an error broadcast and
        // nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Create a new playlist loader to write the playlist.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(Audio179636_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio179636_PlaylistManager.PARAM_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept in memory and also written to shared preferences. The static getters read
     * it from there, so other components can query it without a service instance. commit() writes
     * synchronously, so the stored value is current once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * This reads the persisted status, so it reflects the last state any instance of the service
     * wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tells whether the playlist manager is currently loading.
     *
     * @param context Object implementing {@link ContextWrapper}. Usually the calling {@link android.app.Activity}.
     * @return True if the playlist manager is loading, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; // Assume unknown status.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a file is left alone here, so destroying the service during
        // SAVING does not mark the write as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it won't hold up other requests to
     * the same IntentService, but it will delay other pending requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio179636_PlaylistManager.PARAM_FILENAME);
            // If the extra is missing, the default is one day, so the staleness check applies.
            // createLoadIntent passes 0 instead, which accepts a file of any age.
            final long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, MAX_AGE_CONSIDERED_STALE_IN_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // If we were cancelled while working on it, set status and then get out.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // Send broadcast identifying playlist not loaded.
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(Audio179636_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, as set by loadPlaylist.
                loadedIntent.putExtra(Audio179636_PlaylistManager.PARAM_STATUS, status.name());
                loadedIntent.putExtra(Audio179636_PlaylistManager.PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(loadedIntent);
            }
            else {
                if (playlist != null) {
                    // Send a broadcast and indicate the playlist has been loaded.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Audio179636_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Update the current playlist variable.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(Audio179636_PlaylistManager.PARAM_FILENAME, filename);
                    loadedIntent.putExtra(Audio179636_PlaylistManager.PARAM_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        }

        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            String filename = "";
            String playlistId = "";
            int filesId = 0;
            int titlesId = 0;
            int descriptionsId = 0;
            int trackTypesId = 0;
            boolean saveAfterExpanding = false;
            Resources resources = null;

            // The current playlist is read once here. Later changes to currentPlaylist do not
            // affect this expansion.
            Playlist basePlaylist = currentPlaylist;

            // If the "new" current playlist is null, that may be a sign that the "old" playlist has been cleared. If so,
            // there is nowhere to go from here.
            if (basePlaylist != null) {
                playlistId = basePlaylist.id;
                filesId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(PARAM_FILENAME);
                // An empty filename disables saving. A null filename passes this test and reaches
                // savePlaylist, which then reports ERROR_SAVING.
                saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));

                if (!cancelled && basePlaylist != null) {
                    resources = this.getResources();
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            }

            // If the source playlist (which is to say the current one) still exists and the
            // service hasn't been cancelled.
            else if (basePlaylist != null) {
                if (resources != null) {
                    // Expand the current playlist
                    playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                    if (playlistExpander != null) {
                        String[] filesArray = resources.getStringArray(filesId);
                        String[] titlesArray = resources.getStringArray(titlesId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesId);
                        // Copy the base playlist's properties to the expanded playlist.
                        playlistExpander.description = basePlaylist.description;
                        playlistExpander.author = basePlaylist.author;
                        playlistExpander.artwork = basePlaylist.artwork;
                        playlistExpander.category = basePlaylist.category;
                        expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray,
                            trackTypesArray).build();
                    }
                }
            }

            // A cancelled expander takes precedence even if build() returned a playlist. In that
            // case the result is dropped and currentPlaylist is left unchanged.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist is replaced with the
                // expanded one only after this call.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // Send a broadcast and indicate the playlist has been expanded.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Audio179636_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set the expanded playlist as the new current playlist.
                    currentPlaylist = expandedPlaylist;
                    loadedIntent.putExtra(Audio179636_PlaylistManager.PARAM_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }

                if (saveAfterExpanding) {
                    // Saving runs on the same worker thread, so status moves from EXPANDED through
                    // SAVING to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist may immediately replace this with ERROR_SAVING if there is no current
            // playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Do nothing.
        }
    }

    /**
     * The entry point for service requests. Sets up the {@code cancelled} variable
     * based on the action requested in the {@code intent}.
     * <p>
     * Note that this routine will be run on the main thread, not the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // This runs on the main thread, ahead of the worker, so a cancel request takes
                // effect before earlier queued intents are handled. The worker thread reads this
                // flag and the loader and expander states between steps.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent is still queued. It reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
