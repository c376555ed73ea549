/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome to in-process listeners through local broadcasts. The resulting playlist is
 * kept in a static slot that other classes read and replace. Each step writes its status both to a
 * volatile field and to private shared preferences, so other components can ask whether a load,
 * expand or save is in progress without holding this instance. A CANCEL intent is acted on as soon
 * as it arrives on the main thread, which flags the running loader or expander while the worker is
 * still busy.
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

public class Audio177911_PlaylistManager extends IntentService {
    /**
     * Loader used by the current load or by a save; volatile because onStartCommand and onDestroy
     * set its state on the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set once a CANCEL arrives and never cleared, so every later request handled by this instance
     * is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance; LOAD and EXPAND replace it, and SAVE
     * writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;

    public Audio177911_PlaylistManager() {
        super("Audio177911_PlaylistManager");
    }

    /**
     * The max age is put as 0, which turns off the staleness check in loadPlaylist, so a saved
     * file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177911.PlaylistManager.action.LOAD", null, context, Audio177911_PlaylistManager.class);
        loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING also counts as loading and, in isSaving, as saving, so callers treat an expansion
     * as busy for both kinds of request.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish so the file is not written only partly; a load still pending or
        // running is flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // The expander is cancelled whatever the status is.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio177911.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
                // When the extra is missing, entries older than one day (86400000 ms) are treated
                // as stale; createLoadIntent always supplies 0 instead.
                final long maxAge_msecs = intent.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge_msecs);
                    // Any cancellation, whether from the flag or from a loader or expander marked
                    // cancelled, turns the result into CANCELLED_LOADING even if a playlist was
                    // read.
                    if (!cancelled &&
                        ((playlistFile == null) || !playlistFile.isCancelled()) &&
                        ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader reported failure
                            // without throwing.
                            broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if ("pro.holy.bible.king.james.Audio177911.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String sourcePlaylistId = playlist.id;
                    // A missing extra gives resource id 0.
                    final int filesResourceId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the caller asked for it and the filename is not
                    // empty; savePlaylist then does its own null and empty checks.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // The four arrays are handed to the expander as read, with no
                                // check on their lengths here.
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist that was built but
                    // whose expander was cancelled is dropped.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist, before currentPlaylist is replaced
                        // by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, so
                            // receivers read the new one.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Moves status on to SAVING and then SAVED or ERROR_SAVING, so
                            // EXPANDED is not the final status in this case.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("pro.holy.bible.king.james.Audio177911.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this request reaches the worker, which
                // may come from an earlier LOAD or EXPAND.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("pro.holy.bible.king.james.Audio177911.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reused by SAVE and by EXPAND with the save option. A null playlist or a null or empty
     * filename gives ERROR_SAVING with no write. Otherwise a loader is made around the playlist
     * and stored in playlistFile, which lets onStartCommand flag it cancelled. A successful write
     * gives SAVED and a PLAYLIST_SAVED broadcast carrying the filename, and an IOException gives
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getIntentPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Static so other components can read the status with their own context; when the key is
     * absent it returns UNKNOWN.
     */
    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("pro.holy.bible.king.james.Audio177911.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            // The stored string must match an enum constant name, since setStatus writes
            // status.name().
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously on the worker thread, so a later getStatus from another
     * component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("pro.holy.bible.king.james.Audio177911.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        // All failures share one action; receivers tell them apart by the STATUS extra and by
        // which of filename or playlist id is present.
        broadcastIntent.setAction(getIntentPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so CANCEL can flag
     * work that the worker thread is still doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "pro.holy.bible.king.james.Audio177911.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy cancelling whatever is still
            // pending or running.
            stopSelf();
        }
        // CANCEL is still passed on and queued, and it reaches an empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file was read, was not cancelled and is fresh. Missing files, I/O
     * errors, stale files and cancelled or failed loads all yield null, with the reason left in
     * status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge_msecs) {
        Playlist playlist = null;
        // Stored in the field before loading so that a CANCEL or onDestroy on the main thread can
        // mark this loader cancelled mid-load.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The current time is taken before the load starts, so slow reads do not add to
                // the computed age.
                final long timestamp = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = timestamp - playlistFile.timestamp;
                    // For example, with a max age of 86400000 ms and a file timestamp 90000000 ms
                    // before now, the age of 90000000 is over the limit and the result is STALE. A
                    // timestamp later than now gives a negative age and is also stale. A max age
                    // of 0 skips the check.
                    if ((maxAge_msecs > 0L) && ((age < 0L) || (age > maxAge_msecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the loaded playlist before onHandleIntent stores
                        // it as current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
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
     * Prefix for broadcast actions and the LOAD, EXPAND, SAVE and CANCEL action strings; the extra
     * keys use a different prefix without the Audio177911 part, so they are not built from this.
     */
    public static String getIntentPrefix() {
        return "pro.holy.bible.king.james.Audio177911.PlaylistManager.";
    }
}
