/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist from a
 * file and checks its age, an EXPAND intent builds a fuller playlist from four string-array
 * resources using the current playlist's metadata, and a SAVE intent writes the current playlist
 * to a file. Each step's outcome is written both to a volatile field and to a private
 * shared-preferences entry, so the static isLoading, isExpanding and isSaving checks can read it
 * from any context. Results go out through local broadcasts and AudioService callbacks. The loaded
 * or expanded playlist is kept in a static field that LOAD, EXPAND and SAVE share across intents.
 * A CANCEL intent is handled in onStartCommand on the main thread, which flags the running loader
 * and expander before the worker thread reaches that intent.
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
 * An {@link IntentService} that loads, expands and saves the current {@link Playlist} in the
 * background and reports the results through local broadcasts.
 */
public class Audio177909_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file holding the single "STATUS" key, which setStatus writes and
     * getStatus reads.
     */
    private static final String SHARED_PREFS_NAME = "pro.holy.bible.king.james.Audio177909.PlaylistManager";

    /**
     * Set only by a CANCEL intent in onStartCommand on the main thread and read on the worker
     * thread, hence volatile; nothing in this class clears it, so every later LOAD or EXPAND
     * handled by this instance takes the cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; the same field holds the loader for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last status this instance set; setStatus mirrors it into shared preferences so other code
     * can read it without a service reference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single intent and service instance; LOAD and EXPAND
     * replace it only on success, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Audio177909_PlaylistManager() {
        super("Audio177909_PlaylistManager");
    }

    /**
     * The max-age extra of 0 makes loadPlaylist accept a stored playlist of any age; without this
     * extra, onHandleIntent would fall back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("pro.holy.bible.king.james.Audio177909.PlaylistManager.action.LOAD", null, context, Audio177909_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common prefix of the action and broadcast strings in this class; the extra keys use a
     * different prefix without the Audio177909 segment.
     */
    public static String getActionPrefix() {
        return "pro.holy.bible.king.james.Audio177909.PlaylistManager.";
    }

    /**
     * Loads a {@link Playlist} instance from the given file. A maximum age of zero or less
     * accepts a stored playlist of any age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        // Stays null unless the load succeeds and passes the age check, so a stale, missing,
        // failed or cancelled load returns null.
        Playlist loadedPlaylist = null;

        // Stored in the field before loading starts so that onStartCommand and onDestroy can
        // cancel this load while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {

                // Taken before reading the file, so the age is measured from the start of the load
                // rather than its end.
                final long loadTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // only use the loaded playlist if loading was neither cancelled nor failed
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a stored timestamp 90000000 ms
                    // before loadTimeMillis, the age 90000000 exceeds the limit, giving STALE and
                    // a null result; a negative age, meaning a timestamp in the future, also
                    // counts as stale.
                    final long ageMillis = loadTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in onHandleIntent depends on this being set, and onCreate runs before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is not flagged as cancelled, so the save is left to
        // finish; the expander is cancelled either way.
        if (PlaylistStatus.SAVING != status) {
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
     * Sends the ERROR broadcast with the current status name, which tells receivers which step
     * failed; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction("pro.holy.bible.king.james.Audio177909.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than an instance field, so it can answer from any context
     * even when no service instance exists; true only for EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper parent) {
        boolean expanding = false;
        final PlaylistStatus playlistStatus = getStatus(parent);
        if (PlaylistStatus.EXPANDING == playlistStatus) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper parent) {
        boolean loading = false;
        final PlaylistStatus playlistStatus = getStatus(parent);
        if (PlaylistStatus.LOADING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus) {
            loading = true;
        }
        return loading;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as saving, since an expand may end with a save.
     */
    static boolean isSaving(final ContextWrapper parent) {
        boolean saving = false;
        final PlaylistStatus playlistStatus = getStatus(parent);
        if (PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus) {
            saving = true;
        }
        return saving;
    }
    /**
     * On success the status goes SAVING then SAVED and PLAYLIST_SAVED is broadcast; a null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an ERROR
     * broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the given playlist and replaces the field, so a CANCEL arriving
            // during the save flags this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction("pro.holy.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (final IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            } else {
                return;
            }
        } else {
            success = false;
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored string matches no constant.
     */
    private static PlaylistStatus getStatus(final ContextWrapper parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = parent.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so the status is persisted before the next step runs; its
     * boolean result is ignored.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Runs on the IntentService worker thread, which handles one intent at a time in arrival
     * order.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio177909.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the extra is absent; createLoadIntent always sets it
                // to 0.
                final long maxAgeMillis = intent.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // If the service flag, the loader or the expander signals cancellation, the
                    // result is CANCELLED_LOADING and an ERROR broadcast, even when a playlist was
                    // read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent messageIntent = new Intent();
                                messageIntent.setAction("pro.holy.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist changes only on a successful load, so a
                                // failed one leaves the previous playlist in place.
                                currentPlaylist = playlist;
                                messageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                                messageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(messageIntent);
                            }
                        } else {
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction("pro.holy.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is the one loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            messageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
                            messageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("pro.holy.bible.king.james.Audio177909.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist; if none is set, the request
                // ends as ERROR_EXPANDING with no filename or id in the broadcast.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Resource ids of four string arrays passed as intent extras, each defaulting
                    // to 0 when absent.
                    final int filesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
                    // A save needs both the flag and a non-empty filename; a null filename passes
                    // this test and is then rejected inside savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so a CANCEL can reach it; it receives the id
                                // and title, and the four assignments below copy the remaining
                                // metadata from the current playlist.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.description = playlist.description;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.category = playlist.category;

                                    // Builds the expanded playlist from the four parallel arrays
                                    // of files, titles, descriptions and track types.
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast is sent and before the
                        // current playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent messageIntent = new Intent();
                            messageIntent.setAction("pro.holy.bible.king.james.Audio177909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            messageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saves on this same thread, moving the status from EXPANDED to SAVING
                            // and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("pro.holy.bible.king.james.Audio177909.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("pro.holy.bible.king.james.Audio177909.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null && "pro.holy.bible.king.james.Audio177909.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent, which
        // ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
