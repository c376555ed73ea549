/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file.
 * The loaded or expanded playlist is kept in a static field shared with callers. Each status
 * change made through setStatus is committed to private SharedPreferences so the static helpers
 * can query it from any context. CANCEL is handled in onStartCommand on the main thread, setting
 * flags that the worker checks between steps.
 */
package pro.holy.bible.king.james;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177937_PlaylistManager extends IntentService {

    static final String ACTIONS_PREFIX = "pro.holy.bible.king.james.Audio177937.PlaylistManager.";
    static final String EXTRAS_PREFIX = "pro.holy.bible.king.james.PlaylistManager.";
    static final String PREFS_NAME = "pro.holy.bible.king.james.Audio177937.PlaylistManager";

    public static final int PLAYLIST_CACHE_MAX_AGE_HOURS = 24;
    /**
     * The product is 86,400,000, computed in int arithmetic and then widened to long; it fits well
     * inside the int range.
     */
    public static final long PLAYLIST_CACHE_MAX_AGE_MILLISECS = PLAYLIST_CACHE_MAX_AGE_HOURS * 60 * 60 * 1000;

    static final String ACTION_LOAD    = ACTIONS_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND  = ACTIONS_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE    = ACTIONS_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL  = ACTIONS_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND set it, while EXPAND and
     * SAVE read it as their input.
     */
    static private Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread may be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent; LOAD checks it after loading finishes, and EXPAND checks it before
     * starting.
     */
    private volatile boolean cancelled;

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as no age limit, so any readable file
     * is accepted; without this extra the 24-hour default would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        //noinspection ConstantConditions
        Intent intent = new Intent(Audio177937_PlaylistManager.ACTION_LOAD, null,
                context, Audio177937_PlaylistManager.class);
        intent.putExtra(Audio177937_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio177937_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    @SuppressWarnings("UnusedAssignment")
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // noinspection ConstantConditions
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // towards the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the clock moved back since saving; when a limit applies
                    // that is also treated as stale.
                    if (maxAgeMillisecs > 0
                        && (age < 0 /* If system date has changed! */ || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends the current status name so receivers can tell which failure occurred; the filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio177937_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or null filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader that replaces this.loader, so a later CANCEL or
     * onDestroy acts on the saving loader.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null
            || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (this.loader == null) {
            return;
        }
        try {
            //noinspection ConstantConditions
            this.loader.save(this, filename);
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

    @SuppressLint("CommitPrefEdits")
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(Audio177937_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                //noinspection ConstantConditions
                editor.putString("STATUS", this.status.name());
                //noinspection ConstantConditions
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        //noinspection ConstantConditions
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading, so callers see the playlist as busy during expansion too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        //noinspection ConstantConditions
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion may be followed by a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        //noinspection ConstantConditions
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio177937_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio177937_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio177937_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because every broadcast below goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // cancelled by setting its state directly, and the expander is cancelled through its own
        // method.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load Playlist -------------------------------------
                // LOADING is stored before the filename is checked, so isLoading reports true as
                // soon as handling starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; createLoadIntent always
                // supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_CACHE_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, so even a successfully loaded
                    // playlist is discarded, the current playlist stays as it was, and
                    // CANCELLED_LOADING is broadcast.
                    if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status carried here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, letting receivers tell an outdated cache
                        // from a missing or unreadable file.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand Playlist ---------------------------
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must have run first.
                final Playlist playlistToExpand = Audio177937_PlaylistManager.currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;
                // Missing extras default to 0, which names no resource, so callers need to supply
                // all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A null filename still passes the empty-string check below; savePlaylist then
                // rejects it with ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                //noinspection ConstantConditions
                boolean saveAfterExpanding = !"".equals(filename)
                                             && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // Checked before any resources are read, so a CANCEL received earlier stops
                // expansion before it begins.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    // The expander starts from the source playlist's id and title, copies its
                    // other metadata, and expands the four parallel arrays of files, titles,
                    // descriptions and track types into a built playlist.
                    Resources res = getResources();
                    if (res != null) {
                        //noinspection ResourceType
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (this.expander != null) {
                            // noinspection ConstantConditions
                            String[] files = res.getStringArray(filesResId);
                            // noinspection ConstantConditions
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesSrc = res.getStringArray(trackTypesResId);
                            this.expander.description = playlistToExpand.description;
                            this.expander.author = playlistToExpand.author;
                            this.expander.artwork = playlistToExpand.artwork;
                            this.expander.category = playlistToExpand.category;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypesSrc).build();
                        }
                    }
                }
                // Cancellation takes priority over any result, so a playlist built by a cancelled
                // expander is dropped.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is stored before an optional save, which then moves the status on
                    // to SAVING and finally SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which also becomes current
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saves the freshly expanded playlist directly, which by now is also the
                    // current one.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) { // Save Playlist -----------------------------
                // SAVING is stored here and again inside savePlaylist once its arguments pass
                // validation.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio177937_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) { // Cancel Loading/Expanding Playlist --------
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) { // Cancel Loading/Expanding Playlist ------------
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader or expander
                // again if still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
