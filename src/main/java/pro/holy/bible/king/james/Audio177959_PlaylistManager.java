/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose action names start with getPrefix().
 * LOAD reads a file through a Playlist.PlaylistLoader and keeps the result in the static
 * currentPlaylist. EXPAND rebuilds currentPlaylist from four string-array resources and can then
 * save it, and SAVE writes currentPlaylist to a file. Every state change goes through setStatus,
 * which mirrors the status into shared preferences so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. CANCEL is caught in onStartCommand on the main
 * thread, so it does not wait behind the running request.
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

public class Audio177959_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set by setStatus; sendError and the not-loaded broadcast copy its name into
     * their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader for the current load or save, so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader worker;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio177959_PlaylistManager() {
        super("Audio177959_PlaylistManager");
    }

    /**
     * MAX_AGE is set to 0, which makes loadPlaylist skip the age test entirely; the one-day
     * default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(final Context context,
            final String fileName) {
        final Intent intent = new Intent(getPrefix() + "action.LOAD", null,
                context, Audio177959_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getPrefix() {
        return "pro.holy.bible.king.james.Audio177959.PlaylistManager.";
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is missing or unreadable,
     * or when the data is too old; only a fresh load sets FRESH and hands the playlist to
     * AudioService.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist result = null;

        worker = new Playlist.PlaylistLoader();
        if (worker == null)
            return result;

        try {
            // The time is taken before loading, so a slow load does not add to the measured age.
            final long now = System.currentTimeMillis();
            worker.load(this, fileName);

            if (worker.isCancelled() || worker.hasFailed())
                return result;

            final long age = now - worker.timestamp;

            // A maxAge of 0 or less disables the test. With maxAge 86400000 and a timestamp
            // 172800000 ms before now, age exceeds maxAge and the result is STALE; a timestamp in
            // the future gives a negative age and is also STALE.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                result = null;
            } else {
                result = worker.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Null arguments are left off, so receivers must expect FILENAME or PLAYLIST_ID to be absent;
     * STATUS is always present.
     */
    private void sendError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist list) {
        currentPlaylist = list;
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
     * worker.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the worker field, replacing any loader left from an earlier load.
        worker = new Playlist.PlaylistLoader(playlist);
        if (worker == null)
            return;

        try {
            worker.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(intent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }
    }

    /**
     * The preferences file name is the prefix without its trailing dot. commit writes
     * synchronously, so a later readStatus sees the new value at once.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        final SharedPreferences settings = getSharedPreferences(getPrefix()
                .substring(0, getPrefix().length() - 1), 0);
        if (settings == null)
            return;

        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well as loading, so callers treat an expansion as busy for
        // both.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(
                getPrefix().substring(0, getPrefix().length() - 1), 0);

        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone so the write can finish; a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && worker != null && (worker.isPending() || worker.isRunning()))
            worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String filesTag = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";

            final String action = intent.getAction();
            // IntentService delivers intents here one after another, so load, expand and save
            // never overlap within this service.
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(filesTag);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(
                        "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName,
                            maxAge);

                    // A CANCEL from onStartCommand can arrive while loadPlaylist runs, so it is
                    // checked once the load returns and reported as CANCELLED_LOADING instead of a
                    // load result.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                        return;
                    } else if (worker != null && worker.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                        return;
                    }

                    // status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the loader failed without throwing.
                    if (playlist == null) {
                        final Intent pl = new Intent();
                        pl.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        pl.addCategory(Intent.CATEGORY_DEFAULT);
                        pl.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
                        pl.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(pl);
                        return;
                    }

                    if (playlist != null) {
                        final Intent pl = new Intent();
                        pl.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        pl.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist.
                        currentPlaylist = playlist;
                        pl.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", fileName);
                        pl.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(pl);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion works on whatever LOAD or setCurrentPlaylist last stored; with none
                // there is nothing to expand.
                final Playlist list = currentPlaylist;
                if (list == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                final String playlistId = list.id;

                final String filesResTag = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
                // Missing resource-id extras default to 0.
                final int filesResId = intent.getIntExtra(filesResTag, 0);

                final String titlesResTag = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
                final int titlesResId = intent.getIntExtra(titlesResTag, 0);

                final String descriptionsResTag = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
                final int descriptionsResId = intent.getIntExtra(
                        descriptionsResTag, 0);

                final String trackTypeResTag = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
                final int trackTypesResId = intent.getIntExtra(trackTypeResTag,
                        0);

                final String saveFilesTag = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
                final String saveFileName = intent
                        .getStringExtra(saveFilesTag);

                final String saveAfterExpandingTag = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
                boolean saveAfterExpanding = false;

                // A null file name passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(saveFileName))
                    saveAfterExpanding = intent.getBooleanExtra(
                            saveAfterExpandingTag, false);

                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, list.id);
                    return;
                } else if (list != null) {
                    final Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The expander starts from the current playlist's id and title, and the
                        // lines below copy its other descriptive fields before expand runs.
                        expander = new Playlist.PlaylistExpander(
                                list.id,
                                list.title);
                        if (expander == null) {
                            playlist = null;
                        } else {
                            final String[] files = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            expander.description = list.description;
                            expander.artwork = list.artwork;
                            expander.author = list.author;
                            expander.category = list.category;

                            playlist = expander.expand(files, titles,
                                            descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked before the null test so a cancelled expansion is reported as
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, which also replaces
                // currentPlaylist just below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }

                // Saving runs only after the PLAYLIST_EXPANDED broadcast and uses the same
                // FILENAME extra that LOAD reads.
                if (saveAfterExpanding)
                    savePlaylist(playlist, saveFileName);
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                // No success broadcast is sent here; savePlaylist sends PLAYLIST_SAVED or an
                // error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(filesTag));
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy, so it is the one place a
        // CANCEL can reach a running request.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                // Marking the loader and expander lets the worker-thread checks see the
                // cancellation through isCancelled.
                if (worker != null)
                    worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
