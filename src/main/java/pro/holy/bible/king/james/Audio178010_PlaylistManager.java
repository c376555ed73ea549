/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Cancel requests are caught in
 * onStartCommand on the main thread, so they can flag the loader or expander while onHandleIntent
 * is still busy with an earlier request. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, which is how the static isLoading, isSaving and isExpanding
 * helpers read it from any context. Outcomes go out as local broadcasts, and successful loads and
 * expansions also replace a static current playlist shared across service instances.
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
 * Service that loads, expands and saves the current playlist on request,
 * handles cancellation, and reports the results as local broadcasts.
 */
public class Audio178010_PlaylistManager extends IntentService
{
  static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
  static final String PARAM_FILENAME = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
  static final String PARAM_FILES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
  static final String PARAM_DESCRIPTIONS_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String PARAM_TITLES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
  static final String PARAM_TRACK_TYPES_RES_ID = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String PARAM_SAVE_AFTER_EXPANDING = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * When this extra is zero or negative, a stored playlist of any age is accepted; when it is
   * absent, onHandleIntent uses one day.
   */
  static final String PARAM_MAX_AGE_MILLISECS = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Static, so it outlives each service instance; a successful load or expansion replaces it, and
   * expansion reads it as its source.
   */
  private static Playlist currentPlaylist = null;
  private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
  private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
  private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

  static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  static final String PARAM_STATUS = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
  static final String PARAM_PLAYLIST_ID = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";

  private static final String PLAYLIST_MANAGER = "pro.holy.bible.king.james.Audio178010.PlaylistManager";

  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; nothing here resets it once set.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Hold the most recent loader and expander so that cancellation and onDestroy can reach work
   * that is still running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;

  public static String getActionPrefix()
  {
    return "pro.holy.bible.king.james.Audio178010.PlaylistManager.";
  }

  /**
   * Sets the maximum age to 0, so the load accepts the stored playlist however old it is.
   */
  static Intent createLoadIntent( Context context, String filename)
  {
    final Intent intent = new Intent( LOAD_ACTION, null, context,
                                      Audio178010_PlaylistManager.class);
    intent.putExtra( PARAM_FILENAME, filename);
    intent.putExtra( PARAM_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  public Audio178010_PlaylistManager() {
    super( "Audio178010_PlaylistManager");
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed, and the caller
   * tells these apart only by the status left behind; a failed or cancelled load sets no status,
   * so LOADING remains.
   */
  private Playlist loadPlaylist( String filename, long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if ( loader != null) {
      try {
        // The clock is read before loading, so load time is not counted in the age.
        long time = System.currentTimeMillis();

        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = time - loader.timestamp;

          // Example: with a one-day limit of 86400000 and a stored timestamp two hours old, age is
          // 7200000 and the playlist is FRESH; a timestamp in the future gives a negative age,
          // which is STALE unless the limit is 0 or below.
          if (maxAgeMillis <= 0
              || (age >= 0 && age <= maxAgeMillis)
          ) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before the loaded broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * The broadcast carries the current status name so receivers can tell which failure occurred;
   * the filename and id are added only when known.
   */
  private void broadcastError( String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    broadcast.putExtra( PARAM_STATUS, status.name());

    if (filename != null) {
      broadcast.putExtra( PARAM_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra( PARAM_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcast);
  }

  static void setCurrentPlaylist( Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename; otherwise it falls through to ERROR_SAVING
   * and an error broadcast.
   */
  private void savePlaylist( Playlist playlist, String filename) {
    if (playlist != null && filename != null && ! "".equals( filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the shared loader, so a later cancel or onDestroy sees this saving loader.
      loader = new Playlist.PlaylistLoader( playlist);
      if ( loader != null) {
        try {
          loader.save( this, filename);
          setStatus(PlaylistStatus.SAVED);

          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(PARAM_FILENAME, filename);

          broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
      // Returning here keeps a successful or already-reported save from also reaching the failure
      // path below.
      return;
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the status is stored before the next step runs on the worker
   * thread and readStatus in other components sees it.
   */
  private void setStatus( PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences settings = getSharedPreferences( PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if ( settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if ( editor != null) {
        editor.putString( "STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  static boolean isExpanding( ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);

    // EXPANDING also counts as loading.
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus currentStatus = readStatus(context);

    // EXPANDING also counts as saving.
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Gives UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
   * stored name matches no constant.
   */
  private static PlaylistStatus readStatus( ContextWrapper context) {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = context.getSharedPreferences( PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if ( settings != null && settings.contains( "STATUS")) {
      currentStatus = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return currentStatus;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The broadcaster must exist before onHandleIntent runs, since every outcome is reported
    // through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is left alone while status is SAVING, whereas a pending or running expander is
    // cancelled regardless.
    if ( status != PlaylistStatus.SAVING) {
      if (loader != null
          && ( loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ( expander != null
        && ( expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( Intent intent) {
    if ( intent != null) {
      final String action = intent.getAction();

      if ( LOAD_ACTION.equals( action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra( PARAM_FILENAME);
        // default maximum age: one day
        final long maxAge =
          intent.getLongExtra( PARAM_MAX_AGE_MILLISECS, 86400000L);

        Playlist playlist = null;
        // A null or empty filename is reported as ERROR_LOADING without touching the loader.
        if ( filename != null && ! "".equals( filename) ) {
          playlist = loadPlaylist( filename, maxAge);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Any cancelled worker still held here, including an expander from an earlier request,
        // makes this load report CANCELLED_LOADING.
        if ( cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if ( playlist != null) {
          final String playlistId = playlist.id;

          if ( playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            broadcast.putExtra( PARAM_FILENAME, filename);
            broadcast.putExtra( PARAM_PLAYLIST_ID, playlistId);

            broadcaster.sendBroadcast(broadcast);
          }
        } else {
          // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
          // or LOADING when the loader failed.
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          broadcast.putExtra( PARAM_STATUS, status.name());
          broadcast.putExtra( PARAM_FILENAME, filename);

          broadcaster.sendBroadcast(broadcast);
        }
      } else if (EXPAND_ACTION.equals( action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist newPlaylist = null;
        String playlistId = null;

        // Reads the static field once so the whole expansion works from one playlist even if
        // setCurrentPlaylist runs meanwhile.
        final Playlist oldPlaylist = currentPlaylist;
        if ( oldPlaylist != null) {
          playlistId = oldPlaylist.id;

          // Absent ids stay 0, which getStringArray cannot resolve, so it throws
          // Resources.NotFoundException.
          final int filesres = intent.getIntExtra( PARAM_FILES_RES_ID, 0);
          final int titlesres = intent.getIntExtra( PARAM_TITLES_RES_ID, 0);
          final int descres = intent.getIntExtra( PARAM_DESCRIPTIONS_RES_ID, 0);
          final int typesres = intent.getIntExtra( PARAM_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra( PARAM_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
          final boolean save = !"".equals( filename)
                                && intent.getBooleanExtra( PARAM_SAVE_AFTER_EXPANDING, false);

          if ( cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else if ( oldPlaylist != null) {
            final Resources res = getResources();
            if ( res != null) {
              expander = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.title);
              if ( expander != null) {
                final String[] files = res.getStringArray( filesres);
                final String[] titles = res.getStringArray( titlesres);
                final String[] descriptions = res.getStringArray( descres);
                final String[] trackTypes = res.getStringArray( typesres);

                // Carries over position, repeat and shuffle so that playback continues in the
                // expanded playlist.
                expander.currentIndex = oldPlaylist.currentIndex;
                expander.currentPosition = oldPlaylist.currentPosition;
                expander.repeatMode = oldPlaylist.repeatMode;
                expander.shuffleMode = oldPlaylist.shuffleMode;

                newPlaylist = expander.expand( files, titles, descriptions, trackTypes).build();
              }

            }
          }
          // Cancellation takes priority over any playlist the expander produced.
          if ( expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if ( newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before it becomes the current playlist
            // and before the broadcast.
            AudioService.onPlaylistExpanded(newPlaylist);

            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            if ( newPlaylist != null) {
              currentPlaylist = newPlaylist;
              broadcast.putExtra( PARAM_PLAYLIST_ID, newPlaylist.id);

              broadcaster.sendBroadcast(broadcast);
            }

            // Saving comes after the expanded broadcast; a failed save overwrites EXPANDED with
            // ERROR_SAVING.
            if ( save) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // There was no current playlist to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (SAVE_ACTION.equals( action)) {
        setStatus(PlaylistStatus.SAVING);
        // Status is set to SAVING here and again inside savePlaylist; a null current playlist ends
        // in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra( PARAM_FILENAME));
      } else if (CANCEL_ACTION.equals( action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while a queued
   * load or expansion is still in progress; the cancel intent itself is still passed to super and
   * later reaches onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId) {

    if ( intent != null && CANCEL_ACTION.equals( intent.getAction())) {
      cancelled = true;
      if ( loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ( expander != null) {
        expander.cancel();
      }
      // stopSelf without a start id stops the service, leading to onDestroy, which cancels the
      // workers again if they are still pending or running.
      stopSelf();
    }
    return super.onStartCommand( intent, flags, startId);
  }
}
