/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry a filename, a playlist id or a
 * status name. A load reads a Playlist through a PlaylistLoader and rejects it when it is older
 * than the requested age. An expand builds a larger playlist from the current one plus four
 * string-array resources, and a save writes a playlist through a loader. The static
 * currentPlaylist ties these together: successful loads and expands replace it, and expand and
 * save read it. Every status change is also written to private SharedPreferences so the static
 * status queries work from any context, while cancel intents are caught in onStartCommand on the
 * main thread.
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

/**
 * An IntentService subclass for handling asynchronous {@link Playlist}
 * loading/saving request.
 * <p/>
 * Sample usage (from an Activity context):
 * <p/>
 * startService(Audio178001_PlaylistManager.createLoadIntent(this, filename));
 * <p/>
 * Messages are received using a {@link android.content.BroadcastReceiver} that filters for the
 * different actions that can be broadcast from this service. Note that more than
 * one broadcast message may have the same action but with differing sub-payloads,
 * as the same action may be broadcast in different situations.
 * <p/>
 * NOTE: You may need to add the following to your AndroidManifest.xml:
 * <p/>
 * <service android:name=".Audio178001_PlaylistManager"/>
 * <p/>
 */
public class Audio178001_PlaylistManager extends IntentService {

    // static/constant members

    private static final String PREFIX = "pro.holy.bible.king.james.Audio178001.PlaylistManager.";
    /**
     * Each action is PREFIX plus a suffix, and the broadcast actions below follow the same
     * pattern.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int; it is the max age used when a load
     * intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final int MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    // member variables

    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; expand and save requests read it, and
     * successful loads and expands replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile worker fields are written on the worker thread in onHandleIntent and read or
     * changed on the main thread by onStartCommand and onDestroy when cancelling.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status; setStatus keeps it and the stored preference in step, and
     * broadcasts read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // constructors

    public Audio178001_PlaylistManager() {

        // The name is given to the IntentService worker thread.
        super("Audio178001_PlaylistManager");
    }

    // static/constant members

    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio178001_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so loads started this way
        // accept a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The action constants are private, so this prefix lets other code rebuild the broadcast
     * action strings by appending the same suffixes.
     */
    public static String getPrefix() {

        return PREFIX;
    }

    // member methods

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        // Stays null on every path except a fresh load, so callers treat null as not loaded and
        // read status for the reason.
        Playlist p = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while load() blocks.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {

            try {

                final long startTime = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancel or failure the status is left as the caller set it, and onHandleIntent
                // works out the outcome from the loader itself.
                if (loader.isCancelled() || loader.hasFailed())
                    return p;

                // Age of the saved playlist, as load start time minus the timestamp stored with
                // it. With the default max age of 86,400,000 and a timestamp two days old,
                // duration is 172,800,000, which exceeds the limit, so the playlist is STALE and
                // null is returned; a negative duration, meaning a timestamp in the future, is
                // also stale.
                final long duration = startTime - loader.timestamp;

                // Max Age of 0 implies unbounded

                if (maxAgeMillis > 0 && ((duration < 0) || (duration > maxAgeMillis))) {

                    setStatus(PlaylistStatus.STALE);

                } else {

                    p = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent sets
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(p);
                }

            } catch (final FileNotFoundException e) {

                // FileNotFoundException is an IOException, so this catch must come first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void broadcastError(final String filename, final String playlistId) {

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, so receivers of the single error action tell
        // loading, saving, expanding and cancel errors apart by it.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist p, final String filename) {

        // Starts true so that a null playlist, or a null or empty filename, skips the block below
        // and is reported as ERROR_SAVING.
        boolean errorSaving = true;

        if (p != null && filename != null && !"".equals(filename)) {

            errorSaving = false;

            setStatus(PlaylistStatus.SAVING);

            // Stored in the field, where onDestroy checks for SAVING before it cancels the loader.
            loader = new Playlist.PlaylistLoader(p);

            if (null != loader) {

                try {

                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    // Sent only after save returns without an IOException; a failure instead sets
                    // errorSaving and falls through to the error branch.
                    broadcaster.sendBroadcast(broadcastIntent);

                } catch (final IOException e) {

                    errorSaving = true;
                    e.printStackTrace();
                }
            }
        }

        if (errorSaving) {
            // Invalid playlist passed in, or saving failed

            setStatus(PlaylistStatus.ERROR_SAVING);
            // No playlist id is passed, so error receivers see only the filename, possibly null,
            // and the ERROR_SAVING status.
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {

        status = newStatus;

        // Also update shared preferences

        final SharedPreferences sharedPrefs = getSharedPreferences("pro.holy.bible.king.james.Audio178001.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null) {

            final SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {

                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made right afterwards sees the
                // new value; the preferences file name must match the one in getStatus.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {

        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
        // in a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same preferences file that setStatus writes, so the status stays readable
        // after this service is destroyed.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("pro.holy.bible.king.james.Audio178001.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {

            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name; the getString default is not used because contains was checked first.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Ensure nothing is left running

        // Don't cancel a loader in the middle of saving

        if (status != PlaylistStatus.SAVING) {

            if (null != loader) {

                // Only loaders that have not finished are marked, by setting state directly,
                // whereas the expander is stopped through its cancel method.
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {

            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Status becomes LOADING before the filename is checked, so isLoading reports true for
            // the whole request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents built by createLoadIntent carry 0 (no limit); any other load intent without
            // the extra falls back to one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else {

                final Playlist p = loadPlaylist(filename, maxAgeMillis);

                // Each of the three cancellation signals overrides a loaded playlist: the request
                // ends as CANCELLED_LOADING, no loaded broadcast is sent and currentPlaylist is
                // left unchanged.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (loader != null && loader.isCancelled()) {

                    // Cancelled

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (expander != null && expander.isCancelled()) {

                    // Cancelled

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else {

                    if (p != null) {

                        // Broadcast playlist loaded message so any listeners will
                        // be notified

                        if (p != null) {

                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                    } else {

                        // Inform anyone who cares that no playlist was loaded

                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason nothing was loaded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Begin expanding the current (main) playlist, assumed to have loaded
            // already
            //
            // Status is
            //
            // EXPANDING
            // EXPANDED
            // ERROR_EXPANDING

            setStatus(PlaylistStatus.EXPANDING);

            Playlist p = null;
            // Read once into a local so the rest of the expand works on one playlist even if the
            // static field is reassigned meanwhile.
            final Playlist mainPlaylist = currentPlaylist;
            String playlistId = null;

            if (null != mainPlaylist) {

                playlistId = mainPlaylist.id;

                // Each id defaults to 0 when its extra is missing; all four must name string-array
                // resources for the getStringArray calls below to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this test and is then
                // rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Returns before any expander is created, reporting the cancel with the main
                    // playlist's id.
                    broadcastError(null, mainPlaylist.id);
                    return;

                } else if (mainPlaylist != null) {

                    final Resources resources = getResources();

                    if (resources != null) {

                        // The constructor takes only id and title, so the remaining metadata is
                        // copied from the main playlist below.
                        expander = new Playlist.PlaylistExpander(mainPlaylist.id, mainPlaylist.title);

                        if (expander != null) {

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = mainPlaylist.description;
                            expander.artwork = mainPlaylist.artwork;
                            expander.author = mainPlaylist.author;
                            expander.category = mainPlaylist.category;

                            // The four arrays are passed in a fixed order, and the expanded
                            // playlist comes from build().
                            p = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrived during expand() is reported even when p was built, and
                // currentPlaylist then stays the main playlist.
                if (expander != null && expander.isCancelled()) {

                    // Cancelled

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else {

                    if (p != null) {

                        // Set before AudioService and receivers are notified; a following save
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {

                            // Broadcast playlist expanded message so any listeners
                            // will
                            // be notified

                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the main playlist, so a later ACTION_SAVE writes the
                            // expanded one.
                            currentPlaylist = p;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {

                            // Save the expanded playlist right away

                            savePlaylist(p, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else {

                // No current playlist to expand

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // Saving current playlist to disk

            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds when the request is handled; if nothing was
            // loaded or expanded, savePlaylist reports ERROR_SAVING.
            final Playlist p = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(p, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // onStartCommand runs on the main thread while the worker may be blocked in load
                // or expand, so the flag, the loader and the expander are changed here rather than
                // through the queue.
                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Nuke this service

                stopSelf();
            }

        }

        // The cancel intent is still queued, and onHandleIntent has nothing to do for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
