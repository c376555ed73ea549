/*
 * Runs playlist work (loading from a file, expanding with track lists from string-array resources,
 * saving to a file) as queued intents handled one at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast. Callers build LOAD, EXPAND, SAVE or CANCEL intents,
 * and the status of each step goes both to an instance field and to private SharedPreferences, so
 * the static isLoading, isSaving and isExpanding checks work from any context. The loaded or
 * expanded playlist is kept in a static field shared by all service instances. EXPAND works on
 * whatever playlist is current, so a LOAD (or setCurrentPlaylist) must come first. CANCEL is acted
 * on in onStartCommand on the main thread, because a queued intent would only run after the busy
 * work ends.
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

/**
 * Every status change is written through setStatus, and the broadcasts read the status field, so
 * each path sets its status before it broadcasts.
 */
public class Audio177991_PlaylistManager extends IntentService
{

    /**
     * Passed to the IntentService constructor, which uses it as the name of the worker thread.
     */
    private static final String CLASS_NAME = "Audio177991_PlaylistManager";
    private static final String ACTION_PREFIX = "pro.holy.bible.king.james.Audio177991.PlaylistManager.";
    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "pro.holy.bible.king.james.PlaylistManager.extra.";
    private static final String PREFERENCES_NAME = "pro.holy.bible.king.james.Audio177991.PlaylistManager";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILES_RES_ID  = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID    = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS         = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR      = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Local broadcasts stay inside the app process. The manager is obtained in onCreate, which
     * runs before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread mark it cancelled while the
     * worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;


    public Audio177991_PlaylistManager()
    {
        super(CLASS_NAME);
    }


    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio177991_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or reported failed by
     * the loader. The status stored by then tells which case it was.
     */
    @SuppressWarnings({"WeakerAccess", "ChainedMethodCall"})
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus status = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
            try
            {
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load yields no playlist and leaves the status as it is
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // A negative age means the timestamp lies in the future, and it is treated as
                    // stale. Example with the default max age of 86,400,000 ms: a timestamp 25
                    // hours old gives 90,000,000, which is greater than the max age, so the status
                    // is STALE and null is returned.
                    long ageMillis = nowMillis - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
                    {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);
                    // AudioService gets the playlist here, before onHandleIntent makes it current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException exception)
            {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

        // Records only the failure statuses. A null status means cancelled, and the LOADING
        // status set earlier stays in place.
        if ((status != null) && (status != PlaylistStatus.FRESH))
            setStatus(status);

        return playlist;
    }


    /**
     * Takes EXTRA_STATUS from the status field, so every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
            try
            {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the field means onDestroy, seeing SAVING, will not mark this save's
                // loader cancelled.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null)
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        // Reached on an IOException as well as on bad arguments.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Keeps the in-memory field and the stored copy in step. commit writes synchronously, and that
     * is acceptable here because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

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


    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, because an expand can be followed by a
        // save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * With no stored value this returns UNKNOWN. A stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if ((preferences != null) && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    /**
     * Holds the last status set by this instance. Broadcasts read this copy, while the static
     * checks read the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A running save is left alone, so the file being written is not abandoned on destroy.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            String filename = null;

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checks the cancel flag and both workers. An expander left cancelled by an
                    // earlier intent in this same instance also makes the load count as cancelled.
                    if ( cancelled ||
                    ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    final Intent broadcastIntent;

                    if (playlist != null)
                    {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers that
                        // call getCurrentPlaylist see it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING when the loader failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Resources resources;

                // Resource IDs default to 0 when the caller omits an extra.
                int resFileNamesId = 0, resFileTitlesId = 0,
                        resFileDescrsId = 0, resTrackTypesId = 0;
                boolean saveAfterExpanding = false;

                String playlistId = null;

                // The currently loaded playlist is the one that gets expanded
                Playlist currentPlaylistTemp = currentPlaylist;
                if (currentPlaylistTemp != null)
                {
                    playlistId = currentPlaylistTemp.id;

                    resFileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    resFileTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    resFileDescrsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read for a null filename too, since only the empty string
                    // is excluded. savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                    boolean cannotExpand = cancelled;

                    if (cannotExpand)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistTemp.id);
                        return;
                    }

                    else if ((currentPlaylistTemp != null) && (resources = getResources()) != null)
                    {
                        // The expanded playlist keeps the current playlist's id and title, and the
                        // lines below copy its description, author, artwork and category.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylistTemp.id,
                                        currentPlaylistTemp.title);

                        if (playlistExpander != null)
                        {
                            // The four arrays come from the resource IDs in the intent, and they
                            // are passed to expand in this order: file names, titles,
                            // descriptions, track types.
                            String[] mediaFilesNames = resources.getStringArray(resFileNamesId),
                                    mediaFileTitles = resources.getStringArray(resFileTitlesId),
                                    mediaFileDescriptions = resources.getStringArray(resFileDescrsId),
                                    trackTypesStr = resources.getStringArray(resTrackTypesId);
                            playlistExpander.description = currentPlaylistTemp.description;
                            playlistExpander.author = currentPlaylistTemp.author;
                            playlistExpander.artwork  = currentPlaylistTemp.artwork;
                            playlistExpander.category = currentPlaylistTemp.category;

                            playlist = playlistExpander.expand(mediaFilesNames,
                                    mediaFileTitles, mediaFileDescriptions, trackTypesStr).build();

                        }
                    }

                }

                // A cancel that arrives during expand is caught here. The expanded result is
                // dropped and nothing is saved.
                if ( (currentPlaylistTemp != null) && (playlistExpander != null) &&
                        playlistExpander.isCancelled() )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener receives the expanded playlist. The expanded
                    // playlist becomes current only below.
                    AudioService.onPlaylistExpanded(playlist);
                }

                else
                {
                    // Reached when there is no current playlist, or when the expander produced
                    // nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                if (playlist != null)
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one only after AudioService was
                    // notified above.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving runs in the same intent, after the expanded broadcast, so the status
                // moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                if ((playlist != null) && saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }

            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current at this moment. If none is loaded,
                // savePlaylist gets null and reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }


    @SuppressWarnings("WeakerAccess")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when the intent arrives, ahead of any queued work, so the worker
        // thread sees the flag and the cancelled loader or expander while it is still busy.
        if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // The cancel intent is still passed to super and queued, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
