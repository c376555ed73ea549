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

/**
 * An {@link IntentService} subclass for handling calls asynchronously
 */
public class Audio178003_PlaylistManager extends IntentService
{
    public Audio178003_PlaylistManager()
    {
        super("Audio178003_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, so the file is accepted at any age; an intent
     * without this extra falls back to 24 hours in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String sZipAssetPath)
    {
        Intent oIntent = new Intent("pro.holy.bible.king.james.Audio178003.PlaylistManager.action.LOAD", null, context,
                Audio178003_PlaylistManager.class);

        oIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", sZipAssetPath);
        oIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return oIntent;
    }

    /**
     * Actions built from this prefix must match the literal strings compared in onHandleIntent and
     * onStartCommand, or the intent is ignored.
     */
    public static String getActionPrefix()
    {
        return "pro.holy.bible.king.james.Audio178003.PlaylistManager.";
    }

    private LocalBroadcastManager broadcaster; // For passing results back to
    // broadcast receivers.
    private volatile boolean cancelled; // Set to true to abort loading/expanding.
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it.
     */
    private volatile Playlist.PlaylistLoader loader; // Current playlist loader.
    private volatile Playlist.PlaylistExpander expander; // Current playlist expander (if
    // expanded from string resources.)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // The status of
    // the last
    // playlist that
    // was loaded,
    // expanded or
    // saved. It is
    // synced with the
    // playlist
    // manager in
    // SharedPreferences.
    private static Playlist loadedPlaylist; // The currently loaded playlist.
    // -------------------------------------------------------------------------
    // loadPlaylist()
    //
    // Loads the playlist.
    //
    // Parameters:
    // sZipAssetPath the filename of the playlist to be loaded
    // nMaxAgeMilliseconds the maximum age of the file in milliseconds. If
    // > 0, then a file
    // older than this many milliseconds will not be
    // used. If <= 0, then
    // a file of any age will be loaded.
    //
    // Returns:
    // The playlist that was loaded, or null if there was an error.
    // -------------------------------------------------------------------------
    private Playlist loadPlaylist(String sZipAssetPath,
                                  long nMaxAgeMilliseconds)
    {
        Playlist oPlaylist = null;

        // Stored in the field before open() so a CANCEL arriving during the load can reach this
        // loader and mark it cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before open(), so time spent opening does not count toward the
                // file's age.
                long nLoadTime = System.currentTimeMillis();

                loader.load(this, sZipAssetPath);

                // A cancelled or failed open returns null without changing the status, which stays
                // LOADING; the caller tells the two cases apart by checking isCancelled.
                if ((loader.isCancelled() == false) && (loader.hasFailed() == false))
                {
                    long nAge = (nLoadTime - loader.timestamp);

                    // With a max age of 0 or less any file is accepted. Otherwise a negative age,
                    // meaning the timestamp is later than the load time, is rejected as stale.
                    // Example: a max of 86400000 and an age of 90000000 gives STALE.
                    if ((nMaxAgeMilliseconds <= 0L) || ((nAge >= 0L) && (nAge <= nMaxAgeMilliseconds)))
                    {
                        oPlaylist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before the manager broadcasts
                        // PLAYLIST_LOADED, and even if the load is later treated as cancelled.
                        AudioService.onPlaylistLoaded(oPlaylist); // Pass loaded Playlist to the AudioService.
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // IOException one or it can never run.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (oPlaylist);
    } // End of loadPlaylist()

    // -------------------------------------------------------------------------
    // broadcastError()
    //
    // Broadcasts an error.
    //
    // Parameters:
    // sFilename the filename involved
    // sPlaylistId the playlist ID involved
    // -------------------------------------------------------------------------
    private void broadcastError(String sFilename, String sPlaylistId)
    {
        // Broadcast the error.
        Intent oIntent = new Intent();

        oIntent.setAction("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.ERROR");
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status in effect at the moment of the broadcast, so callers must call
        // setStatus first.
        oIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());

        if (sFilename != null)
        {
            oIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", sFilename);
        }

        if (sPlaylistId != null)
        {
            oIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID", sPlaylistId);
        }

        // Make announcement using the broadcaster.
        broadcaster.sendBroadcast(oIntent);
    } // End of broadcastError()

    // -------------------------------------------------------------------------
    // setLoadedPlaylist()
    //
    // Sets the currently loaded playlist.
    // -------------------------------------------------------------------------
    static void setLoadedPlaylist(Playlist oLoadedPlaylist)
    {
        loadedPlaylist = oLoadedPlaylist;
    } // End of setLoadedPlaylist()

    // -------------------------------------------------------------------------
    // savePlaylist()
    //
    // Saves the given playlist.
    // -------------------------------------------------------------------------
    private void savePlaylist(Playlist oPlaylistToSave, String sFilename)
    {
        boolean fSuccess = false;

        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING plus an error broadcast.
        if ((oPlaylistToSave != null) && (sFilename != null) && (!"".equals(sFilename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the field loader, so a later cancel or onDestroy sees the saving
            // loader. onDestroy leaves it alone only while the status is SAVING.
            loader = new Playlist.PlaylistLoader(oPlaylistToSave);

            if (loader != null)
            {
                try
                {
                    loader.save(this, sFilename);
                    fSuccess = true;
                    setStatus(PlaylistStatus.SAVED);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (fSuccess == true)
        {
            Intent oIntent = new Intent();

            oIntent.setAction("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            oIntent.addCategory(Intent.CATEGORY_DEFAULT);
            oIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", sFilename);

            // Make announcement using the broadcaster.
            broadcaster.sendBroadcast(oIntent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Broadcast the error.
            broadcastError(sFilename, null);
        }
    }

    // -------------------------------------------------------------------------
    // setStatus()
    //
    // Sets the last status of the playlist manager and updates the shared
    // preferences.
    //
    // Parameters:
    // newStatus the new status
    // -------------------------------------------------------------------------
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first, so the in-process value is current even if writing the
        // preferences fails.
        status = newStatus;

        SharedPreferences oSharedPreferences = getSharedPreferences("pro.holy.bible.king.james.Audio178003.PlaylistManager", Context.MODE_PRIVATE);

        if (oSharedPreferences != null)
        {
            SharedPreferences.Editor oEditor = oSharedPreferences.edit();

            if (oEditor != null)
            {
                oEditor.putString("STATUS", newStatus.name());

                // commit() writes synchronously and blocks this worker thread, so the static
                // readers in other components see the new status as soon as this returns.
                oEditor.commit();
            }
        }
    }

    // -------------------------------------------------------------------------
    // isExpanding()
    //
    // Determines whether or not the playlist is being expanded from its string
    // resources.
    //
    // Parameters:
    // oContext the context that needs to know
    //
    // Returns:
    // true if the playlist is being expanded, false otherwise.
    // -------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper oContext)
    {
        return (readStatus(oContext) == PlaylistStatus.EXPANDING);
    }

    // -------------------------------------------------------------------------
    // getLoadedPlaylist()
    //
    // Gets the currently loaded playlist.
    //
    // Returns:
    // The Playlist object
    // -------------------------------------------------------------------------
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    // -------------------------------------------------------------------------
    // isLoading()
    //
    // Determines whether or not the playlist is being loaded either from file
    // or from its string resources.
    //
    // Parameters:
    // oContext the context that needs to know
    //
    // Returns:
    // true if the playlist is being loaded, false otherwise.
    // -------------------------------------------------------------------------
    static boolean isLoading(ContextWrapper oContext)
    {
        PlaylistStatus oStatus = readStatus(oContext);

        // LOADING and EXPANDING both count as loading.
        return ((oStatus == PlaylistStatus.LOADING) || (oStatus == PlaylistStatus.EXPANDING));
    } // End of isLoading()

    // -------------------------------------------------------------------------
    // isSaving()
    //
    // Determines whether or not the playlist is being saved to file.
    //
    // Parameters:
    // oContext the context that needs to know
    //
    // Returns:
    // true if the playlist is being saved, false otherwise.
    // -------------------------------------------------------------------------
    static boolean isSaving(ContextWrapper oContext)
    {
        PlaylistStatus oStatus = readStatus(oContext);

        // EXPANDING also counts as saving here, along with SAVING.
        return ((oStatus == PlaylistStatus.SAVING) || (oStatus == PlaylistStatus.EXPANDING));
    } // End of isSaving()

    // -------------------------------------------------------------------------
    // readStatus()
    //
    // Reads the last status of the playlist manager from the shared
    // preferences.
    //
    // Parameters:
    // oContext the context reading the status
    //
    // Returns:
    // The status.
    // -------------------------------------------------------------------------
    private static PlaylistStatus readStatus(ContextWrapper oContext)
    {
        PlaylistStatus oStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences oSharedPreferences = oContext.getSharedPreferences("pro.holy.bible.king.james.Audio178003.PlaylistManager", Context.MODE_PRIVATE);

        if ((oSharedPreferences != null) && (oSharedPreferences.contains("STATUS")))
        {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, for example after a constant is renamed.
            oStatus = PlaylistStatus.valueOf(oSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return oStatus;
    } // End of readStatus()

    // -------------------------------------------------------------------------
    // onCreate()
    //
    // Called when the service is created.
    // -------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must run before any handler broadcasts, because every broadcast goes through this field.
        broadcaster = LocalBroadcastManager.getInstance(this);
    } // End of onCreate()

    // -------------------------------------------------------------------------
    // onDestroy()
    //
    // Called when the service is destroyed.
    // -------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled on destroy, so a save in progress can finish
        // writing.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isPending() || loader.isRunning()) // If the loader is running then
            { // cancel it.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning()) // If the expander is loading
            { // from string resources then
                expander.cancel(); // cancel it.
            }
        }

        super.onDestroy();
    } // End of onDestroy()


    @Override
    protected void onHandleIntent(Intent oIntent)
    {
        if (oIntent != null)
        {
            String sAction = oIntent.getAction();
            String sFilename, sPlaylistId;

            if ("pro.holy.bible.king.james.Audio178003.PlaylistManager.action.LOAD".equals(sAction))
            {
                setStatus(PlaylistStatus.LOADING);

                sFilename = oIntent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");

                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long nMaxAgeMilliseconds = oIntent.getLongExtra(
                        "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L);

                if ((sFilename != null) && (!"".equals(sFilename)))
                {
                    Playlist oPlaylist = loadPlaylist(sFilename, nMaxAgeMilliseconds);

                    // Cancellation can come from the flag, the loader or the expander. It takes
                    // precedence even if a playlist was returned.
                    boolean fCancelled = ((cancelled == true) || ((loader != null) && (loader.isCancelled() == true)) || ((expander != null) && (expander.isCancelled() == true)));

                    if (fCancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast that the playlist is not loaded.
                        broadcastError(sFilename, null);
                    }
                    else if (oPlaylist != null)
                    {
                        if (oPlaylist != null)
                        {
                            // Broadcast that playlist is loaded.
                            Intent oNewIntent = new Intent();

                            oNewIntent.setAction("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            oNewIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared static playlist is replaced only on a successful load
                            // that was not cancelled.
                            loadedPlaylist = oPlaylist;
                            oNewIntent.putExtra(
                                    "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                                    sFilename);
                            oNewIntent
                                    .putExtra(
                                            "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
                                            oPlaylist.id);

                            // Make announcement using the broadcaster.
                            broadcaster.sendBroadcast(oNewIntent);
                        }
                    }
                    else
                    {
                        // Broadcast that the playlist is not loaded.
                        Intent oNewIntent = new Intent();

                        oNewIntent.setAction("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        oNewIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status at this point is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a failed open.
                        oNewIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS", status.name());
                        oNewIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", sFilename);

                        // Make announcement using the broadcaster.
                        broadcaster.sendBroadcast(oNewIntent);
                    }
                }
                else
                {
                    // Broadcast the error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFilename, null);
                }
            }
            else if ("pro.holy.bible.king.james.Audio178003.PlaylistManager.action.EXPAND".equals(sAction))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oPlaylist = loadedPlaylist;

                if (oPlaylist != null)
                {
                    Playlist oExpandedPlaylist = null;
                    String[] asFilenames = null, asTitles = null, asDescriptions = null;
                    String[] asTrackTypes = null;
                    int nFilesResId = 0, nTitlesResId = 0, nDescriptionsResId = 0;
                    int nTrackTypesResId = 0;
                    boolean fSaveAfterExpanding = false;

                    sPlaylistId = oPlaylist.id;

                    // A missing extra gives resource id 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here.
                    nFilesResId = oIntent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 0);
                    nTitlesResId = oIntent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 0);
                    nDescriptionsResId = oIntent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    nTrackTypesResId = oIntent.getIntExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    sFilename = oIntent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so saving can be requested with a null
                    // filename; savePlaylist then reports ERROR_SAVING.
                    fSaveAfterExpanding = ((!"".equals(sFilename)) && (oIntent.getBooleanExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    if (cancelled)
                    {
                        // Broadcast that the playlist expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oPlaylist.id);
                        return;
                    }
                    else if (oPlaylist != null)
                    {
                        Resources oResources = getResources();

                        if (oResources != null)
                        {
                            // Stored in the field before expanding so a CANCEL can call
                            // expander.cancel() while expand() is running.
                            expander = new Playlist.PlaylistExpander(oPlaylist.id, oPlaylist.title);

                            if (expander != null)
                            {
                                asFilenames = oResources.getStringArray(nFilesResId);
                                asTitles = oResources.getStringArray(nTitlesResId);
                                asDescriptions = oResources
                                        .getStringArray(nDescriptionsResId);
                                asTrackTypes = oResources
                                        .getStringArray(nTrackTypesResId);
                                expander.description = oPlaylist.description;
                                expander.author = oPlaylist.author;
                                expander.category = oPlaylist.category;
                                expander.artwork = oPlaylist.artwork;
                                oExpandedPlaylist = expander.expand(asFilenames, asTitles,
                                        asDescriptions, asTrackTypes).build();
                            }
                        }
                    }

                    // This check comes before the success check, so a cancelled expansion is
                    // reported as cancelled even if it produced a playlist.
                    if ((expander != null) && (expander.isCancelled() == true))
                    {
                        // Broadcast that the playlist expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sPlaylistId);
                    }
                    else if (oExpandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(oExpandedPlaylist); // Pass the expanded playlist to the AudioService.

                        // Broadcast that playlist is expanded.
                        if (oExpandedPlaylist != null)
                        {
                            Intent oNewIntent = new Intent();

                            oNewIntent
                                    .setAction("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            oNewIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = oExpandedPlaylist;
                            oNewIntent
                                    .putExtra(
                                            "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID",
                                            oExpandedPlaylist.id);

                            // Make announcement using the broadcaster.
                            broadcaster.sendBroadcast(oNewIntent);
                        }

                        if (fSaveAfterExpanding == true)
                        {
                            savePlaylist(oExpandedPlaylist, sFilename);
                        }
                    }
                    else
                    {
                        // Broadcast that the playlist is not expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sPlaylistId);
                    }
                }
                else
                {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("pro.holy.bible.king.james.Audio178003.PlaylistManager.action.SAVE".equals(sAction))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently loaded; if none is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, oIntent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME"));
            }
            else if ("pro.holy.bible.king.james.Audio178003.PlaylistManager.action.CANCEL".equals(sAction))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    } // End of onHandleIntent()

    // -------------------------------------------------------------------------
    // onStartCommand()
    //
    // The system calls this method when another component, such as an activity,
    // requests that the service be started, by calling startService()
    // -------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent oIntent, int iFlags, int nSequenceId)
    {
        if ((oIntent != null) && ("pro.holy.bible.king.james.Audio178003.PlaylistManager.action.CANCEL".equals(oIntent.getAction())))
        {
            // Once set, the flag is never cleared on this instance, so every later LOAD or EXPAND
            // handled by it is reported as cancelled.
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels any running loader or expander again,
            // except a loader that is saving.
            stopSelf();
        }

        // The CANCEL intent is still queued to onHandleIntent by the superclass, where it does
        // nothing.
        return (super.onStartCommand(oIntent, iFlags, nSequenceId));
    } // End of onStartCommand()
}
