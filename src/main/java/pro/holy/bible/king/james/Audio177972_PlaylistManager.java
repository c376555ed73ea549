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
 * Loads, expands and saves playlists in a background thread.
 * Implemented as an {@link IntentService}.
 * <p>
 * Results are reported through local broadcasts. The current status is also kept
 * in the shared preferences so that it can be queried through the static helpers.
 */
public class Audio177972_PlaylistManager extends IntentService {
  private static final String PREFS_NAME = "pro.holy.bible.king.james.Audio177972.PlaylistManager";
  private static final String STATUS = "STATUS";
  private static final String PARAM_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
  private static final String PARAM_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PARAM_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PARAM_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PARAM_MAX_AGE = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PARAM_SAVE = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Request the loading of a playlist from a file.
   */
  private static final String ACTION_LOAD = "pro.holy.bible.king.james.Audio177972.PlaylistManager.action.LOAD";
  /**
   * Notify that a playlist has been loaded.
   */
  private static final String ACTION_PLAYLIST_LOADED = "pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * Notify that loading a playlist has failed.
   */
  private static final String ACTION_PLAYLIST_NOT_LOADED = "pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Request the expansion of the currently loaded playlist.
   */
  private static final String ACTION_EXPAND = "pro.holy.bible.king.james.Audio177972.PlaylistManager.action.EXPAND";
  /**
   * Notify that a playlist was successfully expanded
   */
  private static final String ACTION_PLAYLIST_EXPANDED = "pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   * Request that the current playlist be saved into the named file.
   */
  private static final String ACTION_SAVE = "pro.holy.bible.king.james.Audio177972.PlaylistManager.action.SAVE";
  /**
   * Notify that a playlist was successfully saved
   */
  private static final String ACTION_PLAYLIST_SAVED = "pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Notify that an operation failed or was cancelled.
   */
  private static final String ACTION_ERROR = "pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.ERROR";
  /**
   * Request that loading, expanding or saving a playlist be cancelled.
   */
  private static final String ACTION_CANCEL = "pro.holy.bible.king.james.Audio177972.PlaylistManager.action.CANCEL";
  /**
   * The current status of the Service, the name of a {@link PlaylistStatus} value.
   */
  private static final String EXTRA_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
  /**
   * The name of the file associated with a save or load operation,
   */
  private static final String EXTRA_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
  /**
   * The id of the playlist.
   */
  private static final String EXTRA_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Static, so the playlist outlives this service instance and can be read through
   * getLoadedPlaylist() after the service stops. It is replaced after each successful load or
   * expansion.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Volatile because onDestroy() and onStartCommand() read it on the main thread while
   * onHandleIntent() writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;
  /**
   * Set on the main thread by a cancel request and never cleared, so every later request handled
   * by this instance sees it as cancelled.
   */
  private volatile boolean cancelled;

  public Audio177972_PlaylistManager() {
    super("Audio177972_PlaylistManager");
  }

  /**
   * @return an Intent that requests the loading of the playlist in the named file.
   * A maximum age of 0 accepts a cached playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context, Audio177972_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // This explicit 0 overrides the one-day default that onHandleIntent() applies when the extra
    // is absent.
    result.putExtra(PARAM_MAX_AGE, 0L);
    return result;
  }

  public static String getPrefix() {
    return "pro.holy.bible.king.james.Audio177972.PlaylistManager.";
  }

  /**
   * The cache age is measured from the time taken before load() runs, so a slow load does not make
   * the playlist look older. read() is only reached when the loader was neither cancelled nor
   * already finished; every other path returns null with the status already set.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
            long age = (now - loader.timestamp);
            // A maxAge of zero or less accepts any cache time. A cache time in the future
            // (negative age) counts as stale. Example: maxAge 86400000 with an age of 90000000
            // gives STALE and a null result.
            if (maxAge <= 0 || !(age < 0 || age > maxAge)) {
              result = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(result);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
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

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static void setLoadedPlaylist(Playlist playlist) {
    Audio177972_PlaylistManager.loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    // A null playlist, a null name or an empty name skips saving and falls through to ERROR_SAVING
    // plus an error broadcast.
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        // Broadcast status for listeners
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The field updates first, then the value is written synchronously with commit(). This keeps the
   * static helpers, which only see the preferences, in step before any broadcast is sent.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Persist the status so that it can be read through getStatus()
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * @return true if this service is presently expanding a loaded Playlist.
   * @param context - used to retrieve the saved status.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * @param context - used to retrieve the saved status.
   * @return true if this service is presently loading or expanding a Playlist.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context - used to retrieve the saved status.
   * @return true if this service is presently saving or expanding a Playlist.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @param context - used to retrieve the saved status.
   * @return the saved status, or UNKNOWN if none was saved.
   */
  private static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // valueOf() throws IllegalArgumentException if the stored name no longer matches a
    // PlaylistStatus constant.
    return prefs != null && prefs.contains(STATUS)
        ? PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())) : result;
  }

  // _____________________________________________________________
  // Methods for IntentService
  @Override
  public void onCreate() {
    super.onCreate();
    // Get a Broadcaster instance for status updates
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stop Loading the Playlist if a task is already in progress
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // Stop Expanding the Playlist if a task is already in progress
    if (expander != null) {
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      // Get the name of the file containing the playlist.
      // Will be null if unspecified.
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Get the maximum age (in milliseconds, one day by default) for a cached playlist.
      // An older playlist is reported as stale.
      final long maxAge = intent.getLongExtra(PARAM_MAX_AGE, 86400000L);
      if (fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // If the operation was cancelled report it
      if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
      } else {
        if (playlist != null) {
          // Broadcast the loaded playlist
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is published before the broadcast, so receivers that call
            // getLoadedPlaylist() see the new one.
            loadedPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(notLoadedIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      String playlistId = null;
      // Retrieve the loaded playlist for expansion
      Playlist loadedPlaylist = Audio177972_PlaylistManager.loadedPlaylist;
      if (loadedPlaylist != null) {
        playlistId = loadedPlaylist.id;
        // Get the resource id's of the arrays defining the audio tracks,
        // their titles, their descriptions and their types.
        int filesRes = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
        int titlesRes = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
        int descriptionsRes = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
        int typesRes = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

        // Get the name of the file to which the completed playlist should be saved.
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        // If cancelled abandon the operation
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedPlaylist.id);
          return;
        } else if (loadedPlaylist != null) {
          // Get the application's Resources
          final Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
            if (expander != null) {
              final String[] files = res.getStringArray(filesRes);
              final String[] titles = res.getStringArray(titlesRes);
              final String[] descriptions = res.getStringArray(descriptionsRes);
              final String[] types = res.getStringArray(typesRes);
              // Set the expanded playlist's fields to be the same as the original
              expander.author = loadedPlaylist.author;
              expander.artwork = loadedPlaylist.artwork;
              expander.category = loadedPlaylist.category;
              expander.description = loadedPlaylist.description;
              playlist = expander.expand(files, titles, descriptions, types).build();
            }
          }
        }
        // If cancelled abandon the operation
        boolean wasCancelled = expander != null && expander.isCancelled();
        if (wasCancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // This passes the newly expanded playlist; the static field is replaced only a few
          // lines below.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio177972_PlaylistManager.loadedPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
          }
          // Check if saving the completed playlist has been requested.
          final boolean save = !"".equals(fileName)
              && intent.getBooleanExtra(PARAM_SAVE, false);
          // Save the expanded playlist if requested.
          if (save) {
            savePlaylist(playlist, fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Broadcast error status for listeners
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        // Broadcast error status for listeners
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Save the requested playlist
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand()
    }
  }

  // _____________________________________________________________
  // Methods for IntentService

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel is handled here on the main thread, because onHandleIntent() runs queued intents
    // one at a time and would reach the cancel only after the current job ends.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf() ends the service. onDestroy() then cancels any loader or expander that is still
      // active.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
