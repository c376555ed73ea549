/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file with
 * Playlist.PlaylistLoader and can reject it by age. EXPAND rebuilds the current playlist from four
 * string-array resources with Playlist.PlaylistExpander and can then save it, while SAVE writes
 * the current playlist. EXPAND and SAVE work on the static currentPlaylist, so a successful LOAD
 * or a setCurrentPlaylist call must come first. Each step records its status both in a field and
 * in shared preferences, which the static query methods read, and a CANCEL intent flags the
 * running loader or expander from the main thread.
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

public class Audio177934_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static accessors; LOAD and EXPAND replace it
     * only on success, before broadcasting.
     */
    private static Playlist currentPlaylist;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so that onStartCommand and onDestroy can cancel an expansion the worker
     * thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Holds whichever loader ran last, for a load or a save, so that a cancel can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    /**
     * The name given to super names the worker thread; the UNKNOWN status stays in memory only
     * until the first setStatus call persists a value.
     */
    public Audio177934_PlaylistManager() {
        super("Audio177934_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns the age check off, because loadPlaylist only compares ages when the
     * limit is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177934.PlaylistManager.action.LOAD", null, context, Audio177934_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name used here starts with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "pro.holy.bible.king.james.Audio177934.PlaylistManager.";
    }

    /**
     * Returns null on any failure and sets a matching status, except after a cancelled or failed
     * load, where the status stays as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            this.loader.load(this, playlistFile);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            // For example, if now is 1000 and the loader timestamp is 1500, the age is -500, and
            // with a limit above 0 the result is STALE; a future timestamp is never accepted.
            long age = now - this.loader.timestamp;
            if (maxAgeMillisecs > 0) {
                if (age < 0 || age > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            Playlist playlist = this.loader.getPlaylist(this);
            // FRESH is set and AudioService is told before onHandleIntent checks for cancellation,
            // so a cancel that lands later still leaves AudioService notified.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Sends the current status name as the error detail, so callers must call setStatus before
     * this; filename and id are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFilename != null) {
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast, without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String outputFilename) {
        if (playlist == null || outputFilename == null || "".equals(outputFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader means a later cancel targets this save; onDestroy skips the cancel
        // while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, outputFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", outputFilename);
            this.localBroadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, getStatus from another component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("pro.holy.bible.king.james.Audio177934.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * This and the two checks below read the persisted status, not the field, so they work from
     * any context without the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus loadingStatus = getStatus(context);
        return loadingStatus == PlaylistStatus.LOADING || loadingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus savingStatus = getStatus(context);
        // EXPANDING counts as saving too, because an expansion may end in a save.
        return savingStatus == PlaylistStatus.SAVING || savingStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A missing key gives UNKNOWN; stored values come from name() in setStatus, so valueOf maps
     * them back to the same constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences preferences = context.getSharedPreferences("pro.holy.bible.king.james.Audio177934.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null || !preferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when no save is under way and the loader is still pending or
        // running, so a save in progress is not marked cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isPending() || this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancels the expander only if it exists and is pending or running.
        if (!(this.expander == null || !(this.expander.isPending() || this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio177934.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; createLoadIntent always sets
                // 0.
                long maxAgeMillisecs = intent.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
                // Cancellation takes priority, so a playlist that loaded fully is still dropped
                // and is not made current if any cancel flag is set.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static reference is updated before sendBroadcast, so receivers that
                        // call getCurrentPlaylist already see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", playlistFile);
                        loadedIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.localBroadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries the reason, such as NOT_FOUND, STALE or ERROR_LOADING,
                    // that loadPlaylist recorded.
                    notLoadedIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", playlistFile);
                    this.localBroadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if ("pro.holy.bible.king.james.Audio177934.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a concurrent setCurrentPlaylist
                // does not change the input partway through.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;
                    int filesResourceId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFilename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test, so with the flag set
                    // savePlaylist runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist outputPlaylist;
                    // Checked before building the expander, so a cancel already received skips the
                    // resource reads entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist == null) {
                        outputPlaylist = null;
                    } else {
                        Resources appResources = getResources();
                        if (appResources == null) {
                            outputPlaylist = null;
                        } else {
                            this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (this.expander == null) {
                                outputPlaylist = null;
                            } else {
                                String[] files = appResources.getStringArray(filesResourceId);
                                String[] titles = appResources.getStringArray(titlesResourceId);
                                String[] descriptions = appResources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = appResources.getStringArray(trackTypesResourceId);
                                // The expander gets only id and title through its constructor; the
                                // other metadata is copied here so that build() carries it over.
                                this.expander.description = inputPlaylist.description;
                                this.expander.author = inputPlaylist.author;
                                this.expander.artwork = inputPlaylist.artwork;
                                this.expander.category = inputPlaylist.category;
                                outputPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // expander is null when resources were unavailable; only a cancel of the
                    // expander itself goes to CANCELLED_EXPANDING below.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (outputPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This is passed the expanded playlist, outputPlaylist.
                            AudioService.onPlaylistExpanded(outputPlaylist);
                            if (outputPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("pro.holy.bible.king.james.Audio177934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = outputPlaylist;
                                expandedIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                                this.localBroadcaster.sendBroadcast(expandedIntent);
                            }
                            // The save runs on the worker thread right after the broadcast, and
                            // its outcome comes as a separate saved or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(outputPlaylist, outputFilename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when no current playlist exists, so there is no id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("pro.holy.bible.king.james.Audio177934.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again for valid input, and overwrites it with
                // ERROR_SAVING when the playlist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME"));
            } else if ("pro.holy.bible.king.james.Audio177934.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once and does not wait behind the request that is running.
        if (intent != null && "pro.holy.bible.king.james.Audio177934.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() without a start id asks to stop the whole service; the CANCEL intent is
            // still passed to super below, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
