/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so static helpers such as isExpanding can ask about progress from
 * other components. The static lastPlaylist links the requests: a successful load or expansion
 * stores it, EXPAND reads it as the template to fill in, and SAVE writes it to a file. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which marks the service cancelled and
 * cancels the current loader or expander that the worker then checks.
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

public class Audio177990_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance within the process; it is replaced by a
     * successful load or expansion or by setLastPlaylist, and EXPAND fails with ERROR_EXPANDING
     * while it is null.
     */
    private static Playlist lastPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio177990_PlaylistManager() {
        super("Audio177990_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
     * maxAge is greater than zero; without this extra, onHandleIntent would apply its one-day
     * default.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio177990_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        final long neverStale = 0;
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, neverStale);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static private final String ACTION_PREFIX =
            "pro.holy.bible.king.james.Audio177990.PlaylistManager.";

    //
    // Actions to start service
    //
    static private final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    //
    // Extras to pass along with start service intent
    //
    private static final String EXTRA_FILENAME =
            "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //
    // Actions for broadcast messages
    //
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    //
    // Extras to pass along with broadcast messages
    //
    static final String EXTRA_STATUS =
            "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The action prefix without its trailing dot, e.g.
     * "pro.holy.bible.king.james.Audio177990.PlaylistManager." becomes
     * "pro.holy.bible.king.james.Audio177990.PlaylistManager".
     */
    static final String PREFS_NAME =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or
     * expander the worker most recently created and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile boolean cancelled;

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled or failed, and is young
     * enough; on cancel or failure it returns null without changing the status, while staleness
     * and exceptions set STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loading, so the age is measured from the moment the load began.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                final long then = this.loader.timestamp;
                final long age = now - then;
                // A negative age, meaning a timestamp later than now, also counts as stale; e.g.
                // with the default of 86,400,000 ms, a file stamped 25 hours ago has age
                // 90,000,000 and is rejected.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                p = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(p);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * The broadcast carries whatever status was set last, so callers set the specific error status
     * before calling this.
     */
    private void sendError(String filename, String playlistId) {
        final Intent sendableIntent = new Intent();
        sendableIntent.setAction(BROADCAST_ERROR);
        sendableIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendableIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sendableIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            sendableIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(sendableIntent);
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast made by onHandleIntent and its helpers goes through
        // this manager.
        this.broadcastManager =
                android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active loader is cancelled unless a save is under way, so destroying the service does
        // not abandon a half-written file.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);
                // A null or empty filename goes straight to ERROR_LOADING with an error broadcast.
                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a load cancelled mid-way reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        final Intent sendableIntent = new Intent();
                        sendableIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        sendableIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that receivers calling getLastPlaylist
                        // get this playlist.
                        lastPlaylist = playlist;
                        sendableIntent.putExtra(EXTRA_FILENAME, filename);
                        sendableIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
                        this.broadcastManager.sendBroadcast(sendableIntent);
                    } else {
                        final Intent sendableIntent = new Intent();
                        sendableIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        sendableIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE or
                        // NOT_FOUND.
                        sendableIntent.putExtra(EXTRA_STATUS, status.name());
                        sendableIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(sendableIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
           } else if (ACTION_EXPAND.equals(action)) {
                boolean save = false;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The existing playlist supplies the id, title, description, author, artwork and
                // category that the expanded playlist keeps.
                final Playlist guideline = lastPlaylist;
                if (guideline != null) {
                    String id = guideline.id;

                    // All four resource ids default to 0, so callers must supply each one for
                    // getStringArray to find the arrays.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this check, but savePlaylist rejects it later,
                    // so saving only happens for a non-empty name.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    // A cancel that arrived before expansion starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, guideline.id);
                        return;
                    } else if (guideline != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(
                                    guideline.id, guideline.title);
                            if (this.expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                this.expander.description = guideline.description;
                                this.expander.author = guideline.author;
                                this.expander.artwork = guideline.artwork;
                                this.expander.category = guideline.category;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING whatever expand returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, id);
                    } else
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and lastPlaylist is replaced
                        // before receivers hear of it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent sendableIntent = new Intent();
                            sendableIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            sendableIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            sendableIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
                            this.broadcastManager.sendBroadcast(sendableIntent);
                        }
                        // Saving happens in this same worker call after the broadcast, moving the
                        // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is only set here, and onHandleIntent checks it after loading and before
                // expanding.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new status as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, e.g. before the service has handled any
     * request.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus what = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            what = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return what;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static void setLastPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only success returns early after the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, and while the status is SAVING onDestroy leaves this
            // loader alone.
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent sendableIntent = new Intent();
                sendableIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                sendableIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendableIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(sendableIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }
}
