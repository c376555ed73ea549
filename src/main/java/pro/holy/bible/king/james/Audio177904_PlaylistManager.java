/*
 * Runs playlist work on the worker thread of an IntentService. LOAD reads a playlist file and
 * checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * a volatile field and in private SharedPreferences, so the static is… helpers can read it from
 * any context. Outcomes are announced through LocalBroadcastManager with the status, filename or
 * playlist id as extras. The static currentPlaylist is shared across requests, and CANCEL is
 * intercepted in onStartCommand on the main thread to flag the running loader or expander.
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

public class Audio177904_PlaylistManager
        extends IntentService
{
    /**
     * Set in onCreate, and every broadcast goes through it, so broadcasts depend on onCreate
     * having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Serves both loading and saving: loadPlaylist and savePlaylist each replace it with a new
     * loader. It is volatile because onStartCommand and onDestroy read it on the main thread while
     * the worker thread assigns it.
     */
    volatile private Playlist.PlaylistLoader playlistLoader;
    volatile private Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the value that setStatus persists; broadcastError and the not-loaded broadcast copy
     * its name, so it must be set before they are called.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request in onStartCommand; the worker checks it between steps of LOAD
     * and EXPAND.
     */
    volatile private boolean cancelled;

    /**
     * Static, so it outlives a service instance and is shared by every request: EXPAND uses it as
     * the template, SAVE writes it, and successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;


    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting any
     * age, so the one-day default in onHandleIntent never applies to these intents.
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177904.PlaylistManager.action.LOAD", null, context, Audio177904_PlaylistManager.class);

        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

        return intent;
    }

    /**
     * Prefix shared by the action and broadcast strings; the extra keys use a different prefix
     * without the Audio177904 segment.
     */
    public static String getActionPrefix()
    {
        return "pro.holy.bible.king.james.Audio177904.PlaylistManager.";
    }

    public Audio177904_PlaylistManager()
    {
        super("Audio177904_PlaylistManager");
    }

    /**
     * Returns a playlist only when the loader finished without cancellation or failure and the
     * file is young enough. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the caller's LOADING left in place when the loader was cancelled or
     * failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist pl = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before the read, so the age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed())
                {
                    // With a limit of 86400000, a timestamp 3600000 ms before now gives age
                    // 3600000 and is accepted; a timestamp in the future gives a negative age and
                    // is rejected as stale unless the limit is 0 or less.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 ||
                            (age >= 0 && age <= maxAgeMillisecs))
                    {
                        pl = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service receives the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                    else
                    {
                        // The playlist exists but is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else
                {
                    // Cancelled or interrupted: nothing is loaded.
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

        //The activity wants to know how things went.
        return pl;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is also used for saving, so a save in progress is left to finish and only a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // Interrupt a load only (not saving).
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            // Also cancel a running expansion.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Intents arrive here one at a time, in the order they were started, on the worker
            // thread.
            final String action = intent.getAction();

            if ("pro.holy.bible.king.james.Audio177904.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");

                // Defaults to one day.
                long maxAgeMillisecs =
                        intent.getLongExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

                // A null filename is reported without a FILENAME extra, because broadcastError
                // omits null values.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Read the playlist file.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancellation flags wins over the load result, so a CANCEL
                    // during the read is reported as CANCELLED_LOADING even when a playlist came
                    // back.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        // Cancelled: just set the status and report it.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            //Load was successful. Notify the activity.
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            //Load failed, notify.
                            Intent broadcast = new Intent();
                            broadcast.setAction("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whichever status loadPlaylist last set, which tells
                            // receivers why nothing was loaded.
                            broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if ("pro.holy.bible.king.james.Audio177904.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already loaded or set through setCurrentPlaylist;
                // without one, ERROR_EXPANDING is broadcast with no filename or id.
                Playlist templatePlaylist = getCurrentPlaylist();
                if (templatePlaylist != null)
                {
                    String templatePlaylistId = templatePlaylist.id;

                    // Missing resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id with no string array.
                    int filesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename =
                            intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than the empty string. A missing
                    // filename passes the empty-string test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfter =
                            !"".equals(saveFilename) &&
                                    intent.getBooleanExtra(
                                            "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Returns early, leaving currentPlaylist unchanged.
                    if (cancelled)
                    {
                        // Cancelled: just set the status and report it.

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                        return;
                    }
                    else
                    {
                        if (templatePlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // The template's id and title go to the constructor, and four
                                // other metadata fields are copied below.
                                playlistExpander =
                                    new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);

                                if (playlistExpander != null)
                                {
                                    String[] fnames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descBlurbs = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    playlistExpander.description = templatePlaylist.description;
                                    playlistExpander.author = templatePlaylist.author;
                                    playlistExpander.category = templatePlaylist.category;
                                    playlistExpander.artwork = templatePlaylist.artwork;

                                    expandedPlaylist = playlistExpander.expand(
                                        fnames, titles, descBlurbs, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked before the success branch, so a cancel during expansion skips
                    // notification and saving even if expand returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // Cancelled during expansion: report it and skip saving.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Order: status, audio service, currentPlaylist with broadcast, then the
                        // optional save, which moves status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfter)
                        {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else
                    {
                        // Reached when no playlist was produced, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("pro.holy.bible.king.james.Audio177904.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist into
                // ERROR_SAVING.
                Playlist pl = getCurrentPlaylist();

                String filename =
                        intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");

                savePlaylist(pl, filename);
            }
            else if ("pro.holy.bible.king.james.Audio177904.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand.
            }
        }
    } // onHandleIntent

    /**
     * On success it broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
     * IOException from the loader all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean complete = false;

        if (playlist != null &&
            filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the shared loader here, with status already SAVING, is what makes
            // onDestroy leave a save running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSavedPlaylist(filename);

                    complete = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!complete)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    } // savePlaylist

    /**
     * commit writes synchronously on the worker thread, so once this returns, readStatus in other
     * components sees the new value.
     */
    private void setStatus(PlaylistStatus statusParam)
    {
        status = statusParam;

        final SharedPreferences pref =
                getSharedPreferences("pro.holy.bible.king.james.Audio177904.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("STATUS", statusParam.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name matching no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper cxw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences pref =
                cxw.getSharedPreferences("pro.holy.bible.king.james.Audio177904.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS"))
        {
            final String statusString = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Reads the persisted value, so callers need no service instance. The value stays after the
     * service stops, so these helpers report the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cxw)
    {
        PlaylistStatus status = readStatus(cxw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cxw)
    {
        PlaylistStatus status = readStatus(cxw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cxw)
    {
        PlaylistStatus status = readStatus(cxw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The STATUS extra is the field's value at call time, which is why every caller sets the
     * status first.
     */
    private void broadcastError(String filename, String templatePlaylistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        }
        if (templatePlaylistId != null)
        {
            broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", templatePlaylistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSavedPlaylist(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Plain static access with no locking; the worker thread and other callers share this
     * reference.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND uses as a template and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Cancel requests are handled immediately instead of being queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent reaches the worker queue, so the flags are set
        // while a long load or expansion is still running.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("pro.holy.bible.king.james.Audio177904.PlaylistManager.action.CANCEL".equals(action))
            {
                // Mark the current operation as cancelled; it reports a cancelled status when it ends.
                cancelled = true;

                if (playlistLoader != null)
                {
                    // The loader is stopped by setting its state directly, while the expander uses
                    // its own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy repeating the
                // cancellation checks.
                stopSelf();
            }
        }
        // A CANCEL intent is still passed on and queued; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
