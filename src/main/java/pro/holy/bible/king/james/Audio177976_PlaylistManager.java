/*
 * A background IntentService that loads, expands and saves playlists on its worker thread and
 * reports each outcome through local broadcasts. Requests are intents whose action names and extra
 * keys are built from two fixed prefixes. LOAD reads a file into a Playlist, EXPAND builds a new
 * playlist from the last one plus four string-array resources, and SAVE writes the last playlist
 * to a file. The playlist from the latest successful LOAD or EXPAND is kept in a static field,
 * which EXPAND and SAVE read, so they need a prior LOAD, EXPAND or setLastPlaylist call. Progress
 * is stored as a status name in private shared preferences, which the static isLoading, isSaving
 * and isExpanding queries read from other components.
 */
package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio177976_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; it is written after a successful LOAD or
     * EXPAND and by setLastPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Set on the main thread by a CANCEL request in onStartCommand and read on the worker thread,
     * hence volatile; nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread flag these objects while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 turns the staleness check
     * off, because loadPlaylist only checks age when maxAge is above 0.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(getActionBase() + "action.LOAD", null, c, Audio177976_PlaylistManager.class);
        intent.putExtra(getExtraBase() + "extra.FILENAME", filename);
        intent.putExtra(getExtraBase() + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Public alias of the action prefix, so other classes can build action names such as the
     * CANCEL action.
     */
    public static String getActionPrefix() {
        return getActionBase();
    }

    private static String getActionBase() {
        return "pro.holy.bible.king.james.Audio177976.PlaylistManager.";
    }

    /**
     * Extra keys use a different prefix from action names, so senders must build keys from this
     * one.
     */
    private static String getExtraBase() {
        return "pro.holy.bible.king.james.PlaylistManager.";
    }

    public Audio177976_PlaylistManager() {
        super("Audio177976_PlaylistManager");
    }

    /**
     * Mirrors the last value passed to setStatus and is copied into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns the playlist only if the loader was neither cancelled nor failed and its timestamp
     * is within maxAge; otherwise it returns null with the status set. Example: maxAge 86400000
     * and a timestamp 90000000 ms before now gives age 90000000 > maxAge, so STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so the age is measured from the moment of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status, which stays
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, a timestamp later than now, is treated as stale as well.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reports a failure; receivers tell the cause apart by the status name, and the filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionBase() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraBase() + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(getExtraBase() + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(getExtraBase() + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean saved = false;
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so onDestroy and CANCEL act on this saving loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                Intent intent = new Intent();
                intent.setAction(getActionBase() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(getExtraBase() + "extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The preferences file name is the action prefix without its trailing dot, the same name
     * readStatus uses; commit writes synchronously, so a read made after this returns sees the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(getActionBase().substring(0,
                getActionBase().length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * True only while an EXPAND request is running.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true during EXPANDING.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(getActionBase().substring(0,
                getActionBase().length() - 1), Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request is handled, and every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is in
        // progress, so a save runs to its end.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionBase() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(getExtraBase() + "extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(getExtraBase() + "extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist result;
                // An empty or missing filename fails at once, before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                result = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load, so a CANCEL that arrives during loading
                // turns even a loaded result into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                if (result != null) {
                    if (result != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(getActionBase() + "broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast is sent, so receivers
                        // calling getLastPlaylist get this playlist.
                        lastPlaylist = result;
                        newIntent.putExtra(getExtraBase() + "extra.FILENAME", filename);
                        newIntent.putExtra(getExtraBase() + "extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING after a silent failure.
                    Intent newIntent = new Intent();
                    newIntent.setAction(getActionBase() + "broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(getExtraBase() + "extra.STATUS", status.name());
                    newIntent.putExtra(getExtraBase() + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(newIntent);
                }
                return;
            }

            // EXPAND needs a playlist from an earlier LOAD, EXPAND or setLastPlaylist; without one
            // it reports ERROR_EXPANDING with a null id.
            if ((getActionBase() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = lastPlaylist;
                Playlist result = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    boolean saveToFilename;
                    playlistId = sourcePlaylist.id;
                    // Each id defaults to 0 when absent; the four ids name string-array resources
                    // passed to expand in this order.
                    final int filesResId = intent.getIntExtra(getExtraBase() + "extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(getExtraBase() + "extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(getExtraBase() + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(getExtraBase() + "extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(getExtraBase() + "extra.FILENAME");
                    // A null filename passes this test, because the comparison is with the empty
                    // string, but savePlaylist then rejects it and reports ERROR_SAVING.
                    saveToFilename = (!"".equals(filename) && intent.getBooleanExtra(getExtraBase() + "extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source id and title, and copies the
                            // description, author, artwork and category.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.category = sourcePlaylist.category;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards the
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (result != null) {
                        // The status goes EXPANDED, then SAVING and SAVED or ERROR_SAVING when
                        // saving was requested.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(getActionBase() + "broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = result;
                            newIntent.putExtra(getExtraBase() + "extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        if (saveToFilename) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if ((getActionBase() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the playlist from the latest LOAD or EXPAND; if there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist sourcePlaylist = lastPlaylist;
                String filename = intent.getStringExtra(getExtraBase() + "extra.FILENAME");
                savePlaylist(sourcePlaylist, filename);
                return;
            }

            // A CANCEL intent is still queued by super.onStartCommand and reaches here, where it
            // does nothing.
            if ((getActionBase() + "action.CANCEL").equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once even
     * while the worker is busy with another request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ((Audio177976_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stops the service, so onDestroy runs as well; the worker thread sees the flags
                // after its current step returns.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
