/*
 * Runs playlist loading, expanding and saving as an IntentService, so each request runs on one
 * worker thread in arrival order. Each outcome is sent as a local broadcast with the filename,
 * playlist id or status in its extras. Status is kept in a volatile field and also committed to a
 * private SharedPreferences file, so the static isLoading, isExpanding and isSaving checks can
 * read it from any context. The loaded or expanded playlist lives in a static field that outlasts
 * the service instance. Cancel requests are caught in onStartCommand on the main thread, so they
 * reach the loader or expander while a long job is still running.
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

public class Audio177977_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built on this prefix; getActionPrefix exposes it so
     * callers can match actions without knowing each name.
     */
    private static final String ACTION_BASE = "pro.holy.bible.king.james.Audio177977.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Status is stored under PREF_STATUS in this private preferences file as the enum constant's
     * name.
     */
    private static final String PREFS_NAME = "pro.holy.bible.king.james.Audio177977.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_BASE + "ERROR";

    /**
     * Extras use their own prefix, which differs from ACTION_BASE, so receivers must read them
     * with these exact keys.
     */
    private static final String EXTRA_BASE = "pro.holy.bible.king.james.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * Static, so a playlist loaded by one service instance is still there when a later instance
     * expands or saves it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand. It is checked after a load completes and before
     * an expansion starts.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Expansion counts as loading here and as saving in isSaving, because an expand request may
     * end by writing the file.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, or when the preferences object is null.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
     * accepted. The 24-hour default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio177977_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio177977_PlaylistManager() {
        super("Audio177977_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Instantiate a local broadcast manager.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading if currently loading and not saving afterward:
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // this method handles the background loading, expansion or saving
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The expander check catches a cancel left over from an earlier expansion on this
                // same instance.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The broadcast carries whatever status loadPlaylist left behind. This is STALE,
                // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed without
                // throwing.
                if(playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is updated before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if(playlist != null) {
                    String playlistId = playlist.id;
                    // Callers must supply all four ids. Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, and 0 is never a valid
                    // resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so with the flag set the expansion still
                    // succeeds, but savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title.
                            // Description and author are copied below so the built playlist keeps
                            // them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesArr = resources.getStringArray(filesResId);
                                String[] titlesArr = resources.getStringArray(titlesResId);
                                String[] descriptionsArr = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArr = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.description = playlist.description; //keep same version
                                this.expander.author = playlist.author; //keep same folder
                                // The four arrays are passed in this order to expand, which
                                // returns the builder that build() turns into a new playlist.
                                expandedPlaylist = this.expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                            }
                        }
                    }
                    // The expander can be cancelled mid-expand by onStartCommand or onDestroy on
                    // the main thread. In that case the expanded result is thrown away and an
                    // error is sent instead.
                    if (this.expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // AudioService hears of the new playlist before the static field changes
                        // and before receivers are told.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs on this same worker call, so status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no playlist to expand, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Do nothing here, because the cancel actions is handled in onStartCommand method
            }
        }
    }

    /**
     * Wraps the playlist in a new loader and writes it to the file. The loader field is replaced,
     * so onDestroy's loader check then refers to this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Each load creates a fresh loader in the shared field, so a cancel arriving mid-load acts
        // on this one.
        loader = new Playlist.PlaylistLoader();
        if(loader == null) return null;
        Playlist playlist = null;
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns null without changing the status; onHandleIntent then decides between the
            // cancelled and not-loaded paths.
            if(loader.isCancelled() || loader.hasFailed()) return playlist;
            long difference = currentTimeMillis - loader.timestamp;
            // Example with maxAgeMillis 86400000: a file stamped 25 hours ago gives a difference
            // of 90000000, which is greater, so STALE. A timestamp in the future gives a negative
            // difference, also STALE.
            if(maxAgeMillis > 0 && (difference < 0 || difference > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is set and AudioService notified before the caller stores the playlist and
            // broadcasts it.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The broadcast reports the status field as it is at send time, so callers set the error
     * status before calling this. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }
}
