/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to the rest of the app through local broadcasts. Callers start it with LOAD, EXPAND
 * or SAVE intents, while a CANCEL intent is acted on at once in onStartCommand. LOAD puts its
 * result in the static loadedPlaylist, EXPAND reads that playlist and replaces it with the
 * expanded one, and SAVE writes it out, so EXPAND and SAVE only work after a playlist is in place.
 * Every status change goes to SharedPreferences as well as the field, so the static is…Expanding
 * checks can read the state from any context.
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

public class Audio177993_PlaylistManager extends IntentService {

    /**
     * Created on the worker thread by load and save, and read on the main thread by onStartCommand
     * and onDestroy to cancel it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the status that setStatus also persists; onDestroy and every error
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent, and checked by LOAD and EXPAND after their work so the result
     * is thrown away.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance: it holds the last loaded or expanded playlist
     * and is the input to EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;


    public static String getPackagePrefix() {
        return "pro.holy.bible.king.james.Audio177993.PlaylistManager.";
    }

    public Audio177993_PlaylistManager() {
        super("Audio177993_PlaylistManager");

    }


    /**
     * The max age of 0 turns off the freshness check in load, so a saved copy of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177993.PlaylistManager.action.LOAD",
                null, context, Audio177993_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the intent arrives, so a CANCEL can flag work that
     * onHandleIntent is still doing on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("pro.holy.bible.king.james.Audio177993.PlaylistManager.action.CANCEL".equals(
                intent != null ? intent.getAction() : null)) {
            cancelled = true;

            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // Every intent is still queued here, including CANCEL, which then reaches onHandleIntent
        // and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Do not interrupt a playlist that is being saved.
        if (status != PlaylistStatus.SAVING) {
            // save also runs through loadTask, so cancelling the loader while SAVING would break a
            // save that is under way.
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ("pro.holy.bible.king.james.Audio177993.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
            // With no extra given, the limit is 86400000 ms, which is 24 hours; createLoadIntent
            // always passes 0.
            long maxAge =
                    intent.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // load leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING; if the loader is
            // cancelled or fails, it returns null and the status stays LOADING.
            Playlist playlist = load(filename, maxAge);
            // Checked after load returns, so a cancel that arrives mid-load discards even a
            // playlist that loaded.
            if (cancelled
                    || (loadTask != null && loadTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast goes out, so receivers that call getLoadedPlaylist
                // see the new playlist.
                loadedPlaylist = playlist;
                broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                broadcastManager.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // The status name tells receivers why nothing loaded, for example STALE when the
                // file was older than the max age.
                broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcast);
                return;
            }


        } else if ("pro.holy.bible.king.james.Audio177993.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A null here means no LOAD succeeded and setLoadedPlaylist was not called, so there
            // is nothing to expand.
            Playlist sourcePlaylist = loadedPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String loadedPlaylistId = sourcePlaylist.id;

            Playlist playlist = null;

            int filesResId =
                    intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId =
                    intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId =
                    intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId =
                    intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename =
                    intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
            // A null filename passes this check, but save then rejects it with ERROR_SAVING.
            boolean shouldSave = !"".equals(filename) &&
                    intent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander takes only the id and title, so the author, artwork,
                    // description and category are copied across below to keep them in the
                    // expanded playlist.
                    expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expandTask != null) {
                        // The four resource ids default to 0 when the extras are missing;
                        // Resources.getStringArray throws NotFoundException for an id that does
                        // not exist.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expandTask.author = sourcePlaylist.author;
                        expandTask.artwork = sourcePlaylist.artwork;
                        expandTask.description = sourcePlaylist.description;
                        expandTask.category = sourcePlaylist.category;

                        playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // expand can be stopped from the main thread by cancel(), in which case any partial
            // result is discarded.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the playlist before the broadcast is sent and before
                // loadedPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedPlaylist = playlist;
                    broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                // Runs after the broadcast; save moves the status on to SAVING and then SAVED or
                // ERROR_SAVING, so EXPANDED does not stay stored.
                if (shouldSave) {
                    save(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
        } else if ("pro.holy.bible.king.james.Audio177993.PlaylistManager.action.SAVE".equals(action)) {
            // Set here as well as in save, so isSavingOrExpanding and the guard in onDestroy apply
            // from the very start of the request.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");

            // this will change the status but no need to set it here
            save(loadedPlaylist, filename);

        } else if ("pro.holy.bible.king.james.Audio177993.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED, or ERROR
     * with ERROR_SAVING if the playlist or filename is missing or the write throws.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loadTask lets onDestroy see this save, and its SAVING check then keeps the
        // save from being cancelled.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
            return;
        }
        try {
            loadTask.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcast);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; every other outcome returns
     * null, and the reason is left in status.
     */
    private Playlist load(String filename, long maxAge) {
        Playlist.PlaylistLoader loader = loadTask = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before reading, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (loadTask.isCancelled() || loadTask.hasFailed())
                    return null;
                long age = now - loadTask.timestamp;
                // Example: maxAge 86400000 and a timestamp 7200000 ms before now give an age of
                // 7200000, so the playlist is FRESH. A timestamp in the future gives a negative
                // age and is STALE, unless maxAge is 0 or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loadTask.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
     * commit writes to storage before returning, so a readStatus call made right after from
     * another component already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "pro.holy.bible.king.james.Audio177993.PlaylistManager",
                MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }

    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. Stored names go through
     * valueOf, so they must match a current PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("pro.holy.bible.king.james.Audio177993.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * The status name is always attached; the filename and playlist id are added only when
     * non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }
}
