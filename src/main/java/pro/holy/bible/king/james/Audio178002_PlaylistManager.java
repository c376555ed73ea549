/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each result through local broadcasts. LOAD reads a playlist file and checks its age,
 * EXPAND builds a fuller playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static is* queries can read progress from any component
 * without binding. The static currentPlaylist links the steps: a successful load or expansion
 * stores its result there, and a later expand or save reads it. A CANCEL intent is acted on in
 * onStartCommand, so it can stop a load or expansion already running.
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

public class Audio178002_PlaylistManager extends IntentService
{

  private static final String ACTION_LOAD                                    = "pro.holy.bible.king.james.Audio178002.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE                                    = "pro.holy.bible.king.james.Audio178002.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND                                  = "pro.holy.bible.king.james.Audio178002.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL                                  = "pro.holy.bible.king.james.Audio178002.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_ERROR                                = "pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED                      = "pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED                       = "pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED                  = "pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED                    = "pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String EXTRA_NAME_DESCRIPTIONS_RES_ID                 = "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_NAME_FILENAME                            = "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_NAME_MAX_AGE_MILLISECS                   = "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_NAME_FILES_RES_ID                        = "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_NAME_STATUS                              = "pro.holy.bible.king.james.PlaylistManager.extra.STATUS";
  private static final String EXTRA_NAME_TITLES_RES_ID                       = "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_NAME_TRACK_TYPES_RES_ID                  = "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_NAME_PLAYLIST_ID                         = "pro.holy.bible.king.james.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_NAME_SAVE_AFTER_EXPANDING                = "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Fallback age limit of one day (24 × 60 × 60 × 1000 = 86,400,000 ms), used when a LOAD intent
   * has no max-age extra.
   */
  private static final long   DEFAULT_MAX_AGE_MILLISECS                      = 86400000L;
  private static final String PREF_FILE_NAME                                 = "pro.holy.bible.king.james.Audio178002.PlaylistManager";
  private static final String PREF_STATUS                                    = "STATUS";

  /**
   * Static, so it outlives a single service instance; it is the input to EXPAND and SAVE and is
   * replaced after each successful load or expansion.
   */
  private static Playlist     currentPlaylist                                = null;

  /**
   * These are volatile because onStartCommand writes them on the main thread while onHandleIntent
   * reads them on the worker thread.
   */
  private volatile boolean    cancelled                                      = false;
  private volatile PlaylistStatus status                                     = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader               loader              = null;
  private volatile Playlist.PlaylistExpander             expander            = null;

  /**
   * Set in onCreate; every broadcast helper depends on it being set first.
   */
  private LocalBroadcastManager                                  broadcaster         = null;

  public Audio178002_PlaylistManager ()
  {
    super( "Audio178002_PlaylistManager" );
  }

  static boolean isExpanding (ContextWrapper packageContext)
  {
    return getStatus( packageContext ) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
   * name, as written by setStatus, for valueOf to accept it.
   */
  private static PlaylistStatus getStatus (ContextWrapper packageContext)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = packageContext.getSharedPreferences( PREF_FILE_NAME, Context.MODE_PRIVATE );
    if( pref != null )
    {
      if( pref.contains( PREF_STATUS ) )
      {
        String sStatus = pref.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() );
        status = PlaylistStatus.valueOf( sStatus );
      }
    }
    return status;
  }

  static boolean isLoadingOrExpanding (ContextWrapper packageContext)
  {
    final PlaylistStatus status = getStatus( packageContext );
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding (ContextWrapper packageContext)
  {
    final PlaylistStatus status = getStatus( packageContext );
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  static void setCurrentPlaylist (Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The max age of 0 means a load started through this helper accepts a file of any age.
   */
  static Intent createLoadIntent (Context context, String filename)
  {
    Intent intent = new Intent( ACTION_LOAD, null, context, Audio178002_PlaylistManager.class );
    intent.putExtra( EXTRA_NAME_FILENAME, filename );
    intent.putExtra( EXTRA_NAME_MAX_AGE_MILLISECS, 0L );
    return intent;
  }

  @Override
  public void onCreate ()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance( this );
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    if( intent != null )
    {
      final String action = intent.getAction();
      // CANCEL is handled here, before queueing, because IntentService runs intents one at a time;
      // waiting in the queue would mean it could only act after the current job ends.
      if( ACTION_CANCEL.equals( action ) )
      {
        cancelled = true;
        if( loader != null )
        {
          // Setting the loader's state is how a running load is cancelled; loadPlaylist then sees
          // isCancelled() and returns null.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( expander != null )
        {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    // Every intent, CANCEL included, still goes to the queue; onHandleIntent ignores CANCEL.
    return super.onStartCommand( intent, flags, startId );
  }

  @Override
  protected void onHandleIntent (Intent intent)
  {
    if( intent != null )
    {
      final String action = intent.getAction();
      if( ACTION_LOAD.equals( action ) )
      {
        setStatus( PlaylistStatus.LOADING );
        final String filename = intent.getStringExtra( EXTRA_NAME_FILENAME );
        // When the extra is missing this falls back to one day; createLoadIntent passes 0 instead.
        final long maxAgeMillisecs = intent.getLongExtra( EXTRA_NAME_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
        Playlist playlist = null;
        if( filename != null
            && !"".equals( filename ) )
        {
          playlist = loadPlaylist( filename, maxAgeMillisecs );
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
          return;
        }

        // A cancel that arrives during the load wins over its result, so receivers get an error
        // broadcast with CANCELLED_LOADING rather than the playlist.
        if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
        {
          setStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( filename, null );
        }
        else
        {
          if( playlist != null )
          {
            broadcastPlaylistLoaded( playlist, filename );
          }
          else
          {
            // The broadcast carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
            // or LOADING if the loader failed or was cancelled without setting one.
            broadcastPlaylistNotLoaded( filename );
          }
        }
      }
      else if( ACTION_EXPAND.equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );
        // The shared playlist is read once so that this expansion uses one source even if another
        // component replaces it meanwhile.
        final Playlist sourcePlaylist = currentPlaylist;
        if( sourcePlaylist == null )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
          return;
        }
        Playlist playlist = null;
        final String collectionId = sourcePlaylist.id;
        final int filesResId = intent.getIntExtra( EXTRA_NAME_FILES_RES_ID, 0 );
        final int titlesResId = intent.getIntExtra( EXTRA_NAME_TITLES_RES_ID, 0 );
        final int descriptionsResId = intent.getIntExtra( EXTRA_NAME_DESCRIPTIONS_RES_ID, 0 );
        final int trackTypesResId = intent.getIntExtra( EXTRA_NAME_TRACK_TYPES_RES_ID, 0 );
        final String filename = intent.getStringExtra( EXTRA_NAME_FILENAME );
        // A null filename passes the empty-string test; savePlaylist then reports ERROR_SAVING for
        // it.
        final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_NAME_SAVE_AFTER_EXPANDING, false );
        if( cancelled )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, collectionId );
          return;
        }
        else if( sourcePlaylist != null )
        {
          final Resources resources = this.getResources();
          if( resources != null )
          {
            // Stored in the field so that onStartCommand and onDestroy can cancel it while
            // expand() runs.
            expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title );
            if( expander != null )
            {
              final String[] files = resources.getStringArray( filesResId );
              final String[] titles = resources.getStringArray( titlesResId );
              final String[] descriptions = resources.getStringArray( descriptionsResId );
              final String[] trackTypes = resources.getStringArray( trackTypesResId );
              // A local copy keeps this run bound to its own expander even if the field is
              // replaced.
              final Playlist.PlaylistExpander playlistExpander = expander;
              playlistExpander.description = sourcePlaylist.description;
              playlistExpander.author = sourcePlaylist.author;
              playlistExpander.category = sourcePlaylist.category;
              playlistExpander.artwork = sourcePlaylist.artwork;
              playlist = playlistExpander.expand( files, titles, descriptions, trackTypes )
                                  .build();
            }
          }
        }
        // The check repeats after expand() because a cancel may have come in while it was running.
        if( ( expander != null && expander.isCancelled() ) )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, collectionId );
          return;
        }
        else
        {
          if( playlist != null )
          {
            setStatus( PlaylistStatus.EXPANDED );
            // AudioService is told before the broadcast, so it already has the new playlist when
            // receivers react.
            AudioService.onPlaylistExpanded( playlist );
            broadcastPlaylistExpanded( playlist );
            if( saveAfterExpanding )
            {
              savePlaylist( playlist, filename );
            }
          }
          else
          {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, collectionId );
          }
        }
      }
      else if( ACTION_SAVE.equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );
        // Saves whatever playlist was last loaded or expanded; if there is none, savePlaylist
        // reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra( EXTRA_NAME_FILENAME );
        savePlaylist( playlist, filename );
      }
      else if( ACTION_CANCEL.equals( action ) )
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist (String filename,
                                 long maxAgeMillisecs)
  {
    loader = new Playlist.PlaylistLoader();
    if( loader == null )
    {
      return null;
    }
    Playlist playlist = null;
    try
    {
      final long currentTimeMillisecs = System.currentTimeMillis();
      loader.load( this, filename );
      if( loader.isCancelled() || loader.hasFailed() )
      {
        return null;
      }

      // The current time is taken before load() runs, so the age is measured from the start of the
      // load. Example: with a one-day limit and a timestamp two days old, age = 172,800,000 >
      // 86,400,000, which gives STALE and returns null.
      final long playlistTimeMillisecs = loader.timestamp;
      long age = currentTimeMillisecs - playlistTimeMillisecs;
      // a max age of zero or less disables the staleness check
      if( maxAgeMillisecs > 0
          && ( age < 0 || age > maxAgeMillisecs ) )
      {
        setStatus( PlaylistStatus.STALE );
        playlist = null;
      }
      else
      {
        playlist = loader.getPlaylist( this );
        setStatus( PlaylistStatus.FRESH );
        // Called only for a fresh playlist; a stale one is never handed to AudioService.
        AudioService.onPlaylistLoaded( playlist );
      }
    }
    catch( FileNotFoundException e )
    {
      playlist = null;
      setStatus( PlaylistStatus.NOT_FOUND );
    }
    catch( IOException e )
    {
      playlist = null;
      e.printStackTrace();
      setStatus( PlaylistStatus.ERROR_LOADING );
    }
    return playlist;
  }

  private void savePlaylist (Playlist playlist, String filename)
  {
    if( playlist == null
        || filename == null
        || "".equals( filename ) )
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
      return;
    }

    // Status is set again because the EXPAND path arrives here with EXPANDED.
    setStatus( PlaylistStatus.SAVING );
    // Replaces the loader field, so a later CANCEL or onDestroy acts on this save's loader.
    loader = new Playlist.PlaylistLoader( playlist );
    if( loader == null )
    {
      return;
    }
    try
    {
      loader.save( this, filename );
      setStatus( PlaylistStatus.SAVED );
      broadcastPlaylistSaved( filename );
    }
    catch( IOException e )
    {
      e.printStackTrace();
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
    }
  }

  private void setStatus (PlaylistStatus status)
  {
    // The field copy feeds broadcast extras and onDestroy; the preference copy, written
    // synchronously with commit(), serves the static queries.
    this.status = status;
    SharedPreferences pref = getSharedPreferences( PREF_FILE_NAME, Context.MODE_PRIVATE );
    if( pref != null )
    {
      SharedPreferences.Editor editor = pref.edit();
      if( editor != null )
      {
        editor.putString( PREF_STATUS, status.name() );
        editor.commit();
      }
    }
  }

  @Override
  public void onDestroy ()
  {
    // A loader that is saving is left running so the write can finish; only a pending or running
    // load is cancelled.
    if( status != PlaylistStatus.SAVING )
    {
      if( loader != null )
      {
        if( loader.isPending() || loader.isRunning() )
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if( expander != null )
    {
      if( expander.isPending() || expander.isRunning() )
      {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  private void broadcastError (String filename, String collectionId)
  {
    Intent intent = new Intent();
    intent.setAction( BROADCAST_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    // The status name tells receivers which failure happened, for example ERROR_SAVING or
    // CANCELLED_EXPANDING.
    intent.putExtra( EXTRA_NAME_STATUS, status.name() );
    if( filename != null )
    {
      intent.putExtra( EXTRA_NAME_FILENAME, filename );
    }
    if( collectionId != null )
    {
      intent.putExtra( EXTRA_NAME_PLAYLIST_ID, collectionId );
    }
    broadcaster.sendBroadcast( intent );
  }

  private void broadcastPlaylistSaved (String filename)
  {
    Intent intent = new Intent();
    intent.setAction( BROADCAST_PLAYLIST_SAVED );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_NAME_FILENAME, filename );
    broadcaster.sendBroadcast( intent );
  }

  private void broadcastPlaylistLoaded (Playlist playlist,
                                        String filename)
  {
    if( playlist == null )
    {
      return;
    }
    Intent intent = new Intent();
    intent.setAction( BROADCAST_PLAYLIST_LOADED );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    // Publishes the loaded playlist as current so that later EXPAND and SAVE intents act on it.
    currentPlaylist = playlist;
    intent.putExtra( EXTRA_NAME_FILENAME, filename );
    intent.putExtra( EXTRA_NAME_PLAYLIST_ID, playlist.id );
    broadcaster.sendBroadcast( intent );
  }

  private void broadcastPlaylistNotLoaded (String filename)
  {
    Intent intent = new Intent();
    intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_NAME_STATUS, status.name() );
    intent.putExtra( EXTRA_NAME_FILENAME, filename );
    broadcaster.sendBroadcast( intent );
  }

  private void broadcastPlaylistExpanded (Playlist playlist)
  {
    if( playlist == null )
    {
      return;
    }
    Intent intent = new Intent();
    intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    // The expanded playlist replaces the source as current, so a later SAVE writes the expanded
    // form.
    currentPlaylist = playlist;
    intent.putExtra( EXTRA_NAME_PLAYLIST_ID, playlist.id );
    broadcaster.sendBroadcast( intent );
  }

  static Playlist getCurrentPlaylist ()
  {
    return currentPlaylist;
  }

  public static String getActionPrefix()
  {
    // Matches the start of the action and broadcast names above, but not the extra names, which
    // use a different prefix.
    return "pro.holy.bible.king.james.Audio178002.PlaylistManager.";
  }
}
