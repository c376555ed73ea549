/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. It reports progress as a PlaylistStatus that is kept both in a field and in private
 * SharedPreferences, and reports results as local broadcasts. A successful load or expand stores
 * its playlist in the static loadedPlaylist, and later expand and save requests read it from
 * there, so they depend on an earlier load or a setLoadedPlaylist call. A cancel request is
 * handled in onStartCommand on the main thread: it sets a volatile flag and cancels the current
 * loader or expander, and onHandleIntent checks for this after each long step.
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

public class Audio177975_PlaylistManager
        extends IntentService
{
    /**
     * Namespace for the action and broadcast names and, without its trailing period, for the
     * preferences file; the EXTRA_ keys below use a different namespace string.
     */
    private final static String _PREFIX = "pro.holy.bible.king.james.Audio177975.PlaylistManager.";

    /**
     * Returns the namespace with its trailing period, so callers can build names that match the
     * actions and broadcasts declared here.
     */
    public static String getPrefix()
    {
        return _PREFIX;
    }

    public final static String ACTION_LOAD = _PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = _PREFIX + "action.EXPAND";
    final static String ACTION_SAVE = _PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = _PREFIX + "action.CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED = _PREFIX + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = _PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = _PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            _PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = _PREFIX + "broadcast.ERROR";

    public final static String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio177975_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The long cast matters because onHandleIntent reads this value with getLongExtra, and a
        // Bundle returns the default for a value stored as an Integer; without the cast the load
        // would fall back to 86,400,000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Example: "...PlaylistManager." becomes "...PlaylistManager" when the final character is
     * dropped.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = _PREFIX.substring(0,
            _PREFIX.length() - 1);	// omit trailing period
    private static final String STATUS_PREF = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread; broadcasts take their
     * EXTRA_STATUS from this in-memory copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
     * onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request, and stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and by callers of getLoadedPlaylist
     * and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts BROADCAST_PLAYLIST_SAVED with
     * the filename. A null playlist, a null filename or an empty filename ends in ERROR_SAVING and
     * an error broadcast, and so does an IOException.
     */
    private void savePlaylist(Playlist playlistToSave,
                              String filename)
    {
        if (playlistToSave == null ||
                filename == null ||
                "".equals(filename))
        {
            // The status must be set before broadcastError, because the error intent carries the
            // current status name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Putting the saver in playlistStore lets a cancel request reach it, although onDestroy
        // leaves it alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistStore != null)
            try
            {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedBroadcastIntent = new Intent();
                savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(savedBroadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or when
     * the loader reports that it was cancelled or failed. The status records which of the first
     * three cases applied.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxPlaylistAgeMillisecs)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                // The start time is taken before loading, so the time spent loading does not add
                // to the playlist's age.
                long startTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() &&
                        !playlistStore.hasFailed())
                {
                    long playlistTime = playlistStore.timestamp;
                    // Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms before
                    // the start, the playlist is STALE. A negative difference, meaning a timestamp
                    // later than the start, also counts as stale. A maximum of 0 or less skips the
                    // check.
                    long timeSincePlaylist = startTime - playlistTime;
                    if (maxPlaylistAgeMillisecs > 0 &&
                            (timeSincePlaylist < 0 || timeSincePlaylist > maxPlaylistAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before the caller sets
                    // loadedPlaylist and sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Audio177975_PlaylistManager()
    {
        super("Audio177975_PlaylistManager");
    }

    /**
     * commit writes synchronously on the calling thread, so other components that read the status
     * through readStatus see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES,
                MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from name() in
     * setStatus, and valueOf turns them back into constants.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains(STATUS_PREF))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING counts as saving here, and as loading in isLoading, because an expand can end in a
     * save.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Receivers tell the kinds of failure apart by EXTRA_STATUS; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename,
                                String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * The broadcast manager is obtained here so that it exists before onHandleIntent runs, because
     * IntentService calls onCreate before it handles any intent.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued for the worker
     * thread. This lets a cancel reach work that is already in progress instead of waiting behind
     * it. The cancel intent is still passed to super and so is queued, and onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loaders and expanders that are pending or running are cancelled, except a loader that is
     * saving, so a save in progress is not cut short.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null &&
                (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before validation, so a bad filename replaces it with
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the maximum age is 86,400,000 ms (24 hours);
                // createLoadIntent always passes 0.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000);
                if (filename == null ||
                        "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                // A cancel can arrive while the load is running, so this check comes after it and
                // discards any result, reporting CANCELLED_LOADING.
                if (cancelled ||
                        (playlistStore != null &&
                                playlistStore.isCancelled()) ||
                        (expander != null &&
                                expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and that status is
                // sent along with the filename.
                if (playlist == null)
                {
                    Intent notLoadedBroadcastIntent = new Intent();
                    notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                    return;
                }
                if (playlist != null)
                {
                    Intent loadedBroadcastIntent = new Intent();
                    loadedBroadcastIntent.setAction(Audio177975_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist is set before the broadcast, so receivers that call
                    // getLoadedPlaylist see the new playlist.
                    loadedPlaylist = playlist;
                    loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadedBroadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the playlist kept from an earlier load or expand.
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistIdToExpand = playlistToExpand.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, because
                // "".equals(null) is false, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the request before any resource
                // arrays are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander is kept in a field so that cancel requests and onDestroy
                        // can reach it; it takes the id, title, description, artwork, author and
                        // category from the source playlist.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlistToExpand.description;
                            expander.artwork = playlistToExpand.artwork;
                            expander.author = playlistToExpand.author;
                            expander.category = playlistToExpand.category;
                            expandedPlaylist = expander.expand(files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel during expand() discards the built playlist, even when one was
                // produced.
                if (expander != null &&
                        expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    // On success the order is: status, AudioService, loadedPlaylist, broadcast,
                    // then an optional save, which moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent expandedBroadcastIntent = new Intent();
                        expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedBroadcastIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again. A null loadedPlaylist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                ;   // cancel is handled in onStartCommand
            }
        }
    }
}
