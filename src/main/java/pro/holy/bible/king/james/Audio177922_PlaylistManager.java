/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts inside the app. Callers start it with intents such as the
 * one from createLoadIntent. onStartCommand handles cancel requests on the calling thread: it sets
 * a flag and cancels the active loader or expander while queued intents wait for onHandleIntent.
 * Each step records a PlaylistStatus in a field and in private shared preferences, so the static
 * helpers such as isLoading can check progress from any ContextWrapper without a service instance.
 * The last loaded or expanded playlist is kept in a static field, which later expand and save
 * requests read, and successful loads and expansions are also passed to AudioService.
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

@SuppressWarnings("FieldCanBeLocal")
public class Audio177922_PlaylistManager extends IntentService
{
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used as the maximum age when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_IN_MILLISECS = (1000 * 60 * 60 * 24);

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save, so that onStartCommand and onDestroy can reach
     * it from another thread and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and stays available to later expand
     * and save requests and to getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every result broadcast goes through it, so only receivers registered in
     * this process get them.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Name of the preferences file whose "STATUS" entry holds the name of the last status set.
     */
    private static final String PREFERENCES_KEY = "pro.holy.bible.king.james.Audio177922.PlaylistManager";
    private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio177922.PlaylistManager";
    // extras use a prefix without the app part
    private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager";

    /**
     * Actions that onHandleIntent dispatches on; CANCEL also reaches it, but its work is done
     * earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = (ACTION_PREFIX + ".action.LOAD");
    private static final String ACTION_SAVE = (ACTION_PREFIX + ".action.SAVE");
    private static final String ACTION_CANCEL = (ACTION_PREFIX + ".action.CANCEL");
    private static final String ACTION_EXPAND = (ACTION_PREFIX + ".action.EXPAND");

    /**
     * Replies sent by this service; error and not-loaded replies carry the status name in
     * EXTRA_STATUS.
     */
    private static final String ACTION_BROADCAST_ERROR = (ACTION_PREFIX + ".broadcast.ERROR");
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = (ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = (ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = (ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = (ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");

    private static final String EXTRA_STATUS = (EXTRA_PREFIX + ".extra.STATUS");
    private static final String EXTRA_FILENAME = (EXTRA_PREFIX + ".extra.FILENAME");
    /**
     * Resource ids of the four string arrays that an expand request combines with the current
     * playlist; they default to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + ".extra.FILES_RES_ID");
    private static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + ".extra.TITLES_RES_ID");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID");
    private static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + ".extra.PLAYLIST_ID");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING");
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS");

    public Audio177922_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super("Audio177922_PlaylistManager");
    }

    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * During a save the loader is left running, so shutdown does not interrupt a file being
     * written; an expander is cancelled whatever the status.
     */
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            {
                // the service may be about to shut-down; try to cancel the playlist loading
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            // the service may be about to shut-down; try to cancel the playlist expanding
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its timestamp, so this intent never
     * yields STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio177922_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        // The prefix with a trailing dot, which begins every action and broadcast action string
        // defined here.
        return ACTION_PREFIX + ".";
    }

    /**
     * The status comes from preferences, not from a running instance, so this returns the last
     * value written even after the service has stopped.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING and also for EXPANDING, based on the same persisted status.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null on every failure path. Cancelled or failed loads return early without a new
     * status, while stale, missing or unreadable files set STALE, NOT_FOUND or ERROR_LOADING for
     * the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            Playlist playlist = null;
            try
            {
                // Taken before load, so the time spent reading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                {
                    // the playlist loading was cancelled or failed
                    return playlist;
                }
                // Example: maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before now
                // gives age 90,000,000, which is STALE; a timestamp later than now gives a
                // negative age and is also STALE.
                long age = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    // this playlist is too stale to be used
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
                else
                {
                    // AudioService gets the playlist here, before onHandleIntent stores it as
                    // current and broadcasts PLAYLIST_LOADED.
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // Kept apart from ERROR_LOADING, so a receiver of the not-loaded reply can tell a
                // missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        else
        {
            return null;
        }
    }

    /**
     * Sends the status field's current name, so callers set the failing status first and then call
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when save throws
     * IOException, control falls through to ERROR_SAVING and an error broadcast. Success returns
     * before that point.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast success
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is in preferences before the next step runs and
     * before any readStatus call made from another context.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN when the file has no entry; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String key = "STATUS";
            if (preferences.contains(key))
            {
                status = PlaylistStatus.valueOf(preferences.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so load, expand and save never
     * overlap each other.
     */
    protected void onHandleIntent(Intent intent)
    {
        boolean saveAfterExpanding;
        String filename;

        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // puts 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns and wins over a playlist that was
                // still returned.
                if (cancelled ||
                   (playlistFile != null && playlistFile.isCancelled()) ||
                   (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent reply = new Intent();
                        reply.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        reply.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Stored as current so that later expand and save requests work on this
                        // playlist.
                        currentPlaylist = playlist;
                        reply.putExtra(EXTRA_FILENAME, filename);
                        reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(reply);
                    }
                }
                else
                {
                    Intent reply = new Intent();
                    reply.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    reply.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Carries the status set in loadPlaylist, e.g. STALE or NOT_FOUND.
                    reply.putExtra(EXTRA_STATUS, status.name());
                    reply.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(reply);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static current playlist, so a load or setCurrentPlaylist must come
                // first; with none, it ends in ERROR_EXPANDING with no ids in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String sourcePlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still allows it, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
    
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expanded playlist keeps the source id and title, and the four
                            // metadata fields below are copied across before expanding.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.category = playlist.category;
                                // expand merges the four resource arrays into the expander, and
                                // build produces a new Playlist that replaces the source only on
                                // success.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because onStartCommand can cancel the expander
                    // while it runs.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; the static current playlist is replaced
                        // afterwards, just before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent reply = new Intent();
                            reply.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist makes a later ACTION_SAVE write the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(reply);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers see that broadcast before SAVED or the save error.
                        if (saveAfterExpanding)
                        {
                            // save the playlist in the background
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    // Reached when no playlist was loaded, so there is no source id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this point; a null playlist or missing
                // filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread even while the worker is busy. That lets a cancel reach the running
     * load, save or expansion through the volatile fields instead of waiting in the queue behind
     * it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                // cancel any ongoing loading/saving
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                // cancel any ongoing expanding
                playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy; super.onStartCommand below still
            // queues the cancel intent, and onHandleIntent treats it as a no-op.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
