/*
 * Runs playlist work in the background: it loads a playlist from a file, expands the loaded one
 * from string-array resources, and saves it. It reports each outcome to the UI through local
 * broadcasts. Requests are intents whose action is ACTION_PREFIX plus LOAD, EXPAND, SAVE or
 * CANCEL. LOAD, EXPAND and SAVE run one after another on the IntentService worker thread in
 * onHandleIntent, while CANCEL is acted on at once in onStartCommand by flagging the current
 * loader and expander. Each phase change goes through setStatus, which updates a volatile field
 * and SharedPreferences so the static isLoading, isExpanding and isSaving can read it from any
 * context. EXPAND and SAVE work on the static loadedPlaylist.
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

public class Audio178012_PlaylistManager extends IntentService {
    /**
     * Package-visible so other classes can build intents; requests use ACTION_PREFIX + "action.X"
     * and replies use ACTION_PREFIX + "broadcast.X".
     */
    final static String ACTION_PREFIX = "pro.holy.bible.king.james.Audio178012.PlaylistManager.";
    /**
     * Extra keys use this prefix, which differs from ACTION_PREFIX, so senders and receivers must
     * build keys from EXTRA_PREFIX.
     */
    private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.";
    /**
     * This preferences file holds a single key, "STATUS", written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "pro.holy.bible.king.james.Audio178012.PlaylistManager";
    /**
     * Static, so it outlives each service instance in the process; EXPAND reads and replaces it
     * and SAVE writes it to disk.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class resets it, so once a CANCEL arrives, later LOAD or EXPAND requests
     * handled by this instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the last value passed to setStatus; broadcasts send its name as the STATUS extra, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio178012_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio178012_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent, and every broadcast goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel a save that is in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // cancel
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // sends 0, which turns off the age check in loadPlaylist.
                long maxAgeMillisecs = 86400000L; // one day
                maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                if ((filePath == null) || ("".equals(filePath))) {
                    // The status is set before broadcastError because that method reads the status
                    // field for its STATUS extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null); // File path error
                    return;
                }
                else {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, so a cancelled request
                    // reports CANCELLED_LOADING even if a playlist was built. An expander
                    // cancelled by an earlier EXPAND in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null); // Cancelled
                    }
                    else if (playlist != null) { // Broadcast successfully
                        // Stored before broadcasting, so receivers that call getLoadedPlaylist see
                        // the new playlist.
                        setLoadedPlaylist(playlist);

                        final Intent backToUI = new Intent();
                        backToUI.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        backToUI.addCategory(Intent.CATEGORY_DEFAULT);
                        backToUI.putExtra(EXTRA_PREFIX + "extra.FILENAME", filePath);
                        backToUI.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(backToUI);
                    }
                    else { // Broadcast that load failed
                        Intent backToUI = new Intent();
                        backToUI.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        backToUI.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader failed or was cancelled.
                        backToUI.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name()); // .ERROR_LOADING etc.
                        backToUI.putExtra(EXTRA_PREFIX + "extra.FILENAME", filePath);
                        broadcaster.sendBroadcast(backToUI);
                    }
                }
            }
            else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist loaded = getLoadedPlaylist();
                String originalId = "";
                if (loaded != null) {
                    originalId = loaded.id;
                    final int assetFilesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    final String savedPlaylistPath = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    boolean afterExpanding = false;
                    // A null path passes this check too; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(savedPlaylistPath)) { // save only if asked to and a file name is given
                        afterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before expansion starts ends the request with the
                    // loaded playlist's id in the broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    }
                    else if (loaded != null) { // Should not be null
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the loaded playlist's id and title, then its
                            // description, author, artwork and category below.
                            this.expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                            if (this.expander != null) {
                                String[] assetFiles = resources.getStringArray(assetFilesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = loaded.description;
                                this.expander.author = loaded.author;
                                this.expander.artwork = loaded.artwork;
                                this.expander.category = loaded.category;
                                // The four arrays come from the resource ids in the intent and are
                                // passed in this order to expand(); build() produces the new
                                // playlist.
                                newPlaylist = this.expander.expand(assetFiles, titles,
                                        descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any playlist that was built;
                    // that playlist is dropped and the static one is kept.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId); // Cancelled
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; the static playlist is replaced and the
                        // broadcast is sent afterwards.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent backToUI = new Intent();
                            backToUI.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            backToUI.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, a SAVE request writes the expanded playlist rather
                            // than the originally loaded one.
                            setLoadedPlaylist(newPlaylist);
                            backToUI.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);

                            broadcaster.sendBroadcast(backToUI);
                        }
                        if (afterExpanding) {
                            // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED
                            // or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(newPlaylist, savedPlaylistPath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId); // Expansion error
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // loaded playlist not available, pass null.
                    broadcastError(null, null);
                }
            }
            else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in the static field; a null playlist or an empty or missing
                // path ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
            }
            else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so a saved playlist of
     * any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(
                Audio178012_PlaylistManager.ACTION_PREFIX + "action.LOAD", // action
                null, // uri
                context // context
                , Audio178012_PlaylistManager.class); // class
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filePath);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Callers must call setStatus first, since the current status goes into the STATUS extra; null
     * arguments are left out of the intent.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel right away instead of waiting for the worker thread
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // This runs on the main thread before the intent is queued, so a LOAD or EXPAND
                // already busy on the worker thread sees the flag.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
                }
                if (expander != null) {
                    expander.cancel(); // cancel
                }
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent; onHandleIntent receives it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus called from another component sees
                // the new value once this returns.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started. For example, a file stamped 1000 ms earlier with the one-day default
                // gives an age of 1000 and is FRESH. A timestamp later than timeBefore gives a
                // negative age and is STALE.
                long timeBefore = System.currentTimeMillis();
                loader.load(this, filePath);
                // A cancelled or failed load returns null and leaves the status as LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing loaded, status stays as it is
                }
                else {
                    long playlistAgeMillisecs = timeBefore - loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only when the playlist is fresh.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        // This also returns true while expanding.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        // EXPANDING also counts as saving here.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Reads the status stored in SharedPreferences; does not touch the "status" field.
    private static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus statusName = PlaylistStatus.UNKNOWN; // unless resetting
                                                            // from settings
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // Enum.valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                statusName = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusName;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filePath) {
        if ((playlist != null) && (filePath != null) && (!"".equals(filePath))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and the status is already SAVING, so onDestroy will
            // not cancel this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filePath);
                    // SAVED is set only if save() returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent backToUI = new Intent();
                    backToUI.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    backToUI.addCategory(Intent.CATEGORY_DEFAULT);
                    backToUI.putExtra(EXTRA_PREFIX + "extra.FILENAME", filePath);
                    broadcaster.sendBroadcast(backToUI);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filePath, null); // Save error
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null); // FilePath error
        }
    }

    /**
     * Public access to the package-private ACTION_PREFIX, for code outside this package.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
