/*
 * Runs playlist load, expand and save requests one at a time as queued intents on the
 * IntentService worker thread, and reports each outcome as a local broadcast. LOAD reads a file
 * through a PlaylistLoader and can reject it as stale. EXPAND builds a new playlist from four
 * string-array resources plus the static currentPlaylist, and can then save it. SAVE writes
 * currentPlaylist to a file. Each status change is also written to private SharedPreferences, so
 * the static isLoading, isSaving and isExpanding checks can read it from any context. CANCEL is
 * handled in onStartCommand: it sets a flag and cancels the live loader and expander while a
 * queued job is still running.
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

public class Audio177981_PlaylistManager extends IntentService {
  // Loads, expands and saves Playlist objects on a background thread

  private static final String PACKAGE_BASE=
    Audio177981_PlaylistManager.class.getPackage().getName() + ".Audio177981.PlaylistManager.";
  /**
   * Extra keys use a shorter prefix than actions and broadcasts: the package name plus
   * ".PlaylistManager.extra.", without the Audio177981 segment.
   */
  private static final String EXTRA_BASE=
    Audio177981_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.";

  /**
   * These four actions are dispatched in onHandleIntent, except CANCEL, which is acted on in
   * onStartCommand.
   */
  static final String ACTION_LOAD=PACKAGE_BASE + "action.LOAD";
  static final String ACTION_SAVE=PACKAGE_BASE + "action.SAVE";
  static final String ACTION_EXPAND=PACKAGE_BASE + "action.EXPAND";
  static final String ACTION_CANCEL=PACKAGE_BASE + "action.CANCEL";
  /**
   * LOADED carries filename and playlist id; SAVED the filename; EXPANDED the id; NOT_LOADED the
   * status and filename; ERROR the status plus a filename and/or id when they are non-null.
   */
  static final String BROADCAST_PLAYLIST_LOADED=PACKAGE_BASE + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED=PACKAGE_BASE + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED=PACKAGE_BASE + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED=PACKAGE_BASE + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR=PACKAGE_BASE + "broadcast.ERROR";
  private static final String EXTRA_FILENAME=EXTRA_BASE + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID=EXTRA_BASE + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_BASE + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID=EXTRA_BASE + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID=EXTRA_BASE + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_BASE + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS=EXTRA_BASE + "STATUS";
  /**
   * When a LOAD intent lacks this extra, onHandleIntent uses one day; createLoadIntent sets 0 to
   * skip the age check.
   */
  private static final String EXTRA_MAX_AGE=EXTRA_BASE + "MAX_AGE_MILLISECS";
  /**
   * The preferences file is named after PACKAGE_BASE with its trailing dot removed.
   */
  private static final String PLAYLIST_MANAGER_PREFERENCES=PACKAGE_BASE.substring(0, PACKAGE_BASE.length() - 1);
  private static final String PREFERENCES_ENTRY_STATUS="STATUS";

  /**
   * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
   * read and cancel them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;

  /**
   * Static, so it outlives each service instance; EXPAND and SAVE read it, and successful LOAD and
   * EXPAND replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the status; the static query methods read the copy persisted by setStatus
   * instead.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent; checked after a load finishes and before an expansion starts.
   */
  private volatile boolean cancelled;

  public Audio177981_PlaylistManager(){
    super(Audio177981_PlaylistManager.class.getSimpleName());
  }

  public static String getIntentPrefix(){
    return PACKAGE_BASE;
  }
  
  /**
   * Without the 0 written here, onHandleIntent would fall back to a one-day limit and could report
   * STALE.
   */
  static Intent createLoadIntent(Context context, String filename){
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio177981_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE, 0L); // 0 disables the age check
    return intent;
  }

  /**
   * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error; only
   * the last three change the status, so a cancelled or failed load leaves it at LOADING for the
   * caller to report.
   */
  private Playlist loadPlaylist(String filename, long
maxAgeMillis){
    Playlist playlist=null;
 
    loader=new Playlist.PlaylistLoader();
    if(loader!=null){
      try{
        // The reference time is taken before the load, so the time spent loading does not add to
        // the file's age.
        long now=System.currentTimeMillis();
        loader.load(this, filename);
        if(loader.isCancelled() || loader.hasFailed()){
          // Nothing to return; the load was cancelled or failed
        }else{
          long age=now - loader.timestamp;
          // A timestamp in the future (negative age) also counts as stale. Example: maxAgeMillis
          // 86400000 and a timestamp 90000000 ms before now give age 90000000 > 86400000, so STALE
          // and null.
          if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
            setStatus(PlaylistStatus.STALE);
          }else{
            playlist=loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }catch(FileNotFoundException e){
        // Caught ahead of IOException, of which it is a subclass, so a missing file gives
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }catch(IOException e){
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The status extra comes from the field, so callers call setStatus before this.
   */
  private void sendError(String filename, String playlistId){
    Intent broadcast=new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if(filename!=null){
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId!=null){
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    // broadcaster is created in onCreate, which the service runs before any onHandleIntent.
    broadcaster.sendBroadcast(broadcast);
  }

  static void setCurrentPlaylist(Playlist playlist){
    currentPlaylist=playlist;
  }

  private void savePlaylist(Playlist playlist, String filename){
    // A null playlist or a null or empty filename skips the write and falls through to
    // ERROR_SAVING, as an IOException does; only a successful write returns early with SAVED.
    if(playlist!=null && filename!=null && !"".equals(filename)){
      setStatus(PlaylistStatus.SAVING);
      // The field now holds a saving loader; onDestroy skips cancelling it while the status is
      // SAVING.
      loader=new Playlist.PlaylistLoader(playlist);
      if(loader==null){
        return;
      }
      try{
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast=new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
        return;
      }catch(IOException e){
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus){
    status=newStatus;
    SharedPreferences preferences=getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if(preferences!=null){
      SharedPreferences.Editor editor=preferences.edit();
      if(editor!=null){
        editor.putString(PREFERENCES_ENTRY_STATUS, newStatus.name());
        // commit() writes synchronously, so a readStatus call made right after this sees the new
        // value.
        editor.commit();
      }
    }
  }

  static boolean isExpanding(ContextWrapper context){
    return readStatus(context)==PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist(){
    return currentPlaylist;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end in a
   * save.
   */
  static boolean isLoading(ContextWrapper context){
    PlaylistStatus status=readStatus(context);
    return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context){
    PlaylistStatus status=readStatus(context);
    return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored; stored values come from name() in setStatus,
   * so valueOf maps them back.
   */
  private static PlaylistStatus readStatus(ContextWrapper context){
    PlaylistStatus status=PlaylistStatus.UNKNOWN;
    SharedPreferences preferences=context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if(preferences!=null && preferences.contains(PREFERENCES_ENTRY_STATUS)){
      status=PlaylistStatus.valueOf(preferences.getString(PREFERENCES_ENTRY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  @Override
  public void onCreate(){
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy(){
    // Cancel current load() operation
    if(status!=PlaylistStatus.SAVING){
      if(loader!=null){
        if(loader.isPending() || loader.isRunning()){
          loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    // Cancel current expand() operation
    if(expander!=null){
      if(expander.isPending() || expander.isRunning()){
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent){
    if(intent!=null){
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action)){
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms is one day, used only when the extra is absent.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // one day
        if(filename!=null && !"".equals(filename)){
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel seen after the load wins even when a playlist was loaded; the expander check
          // also covers an expander left from an earlier EXPAND in this instance.
          if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())){
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(filename, null);
            return;
          }else if(playlist!=null){
            if(playlist!=null){
              Intent broadcast=new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist=playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcast);
            }
            return;
          }else{
            // Reached with status NOT_FOUND, STALE or ERROR_LOADING, or still LOADING after a
            // failed load; the status travels in the broadcast.
            Intent broadcast=new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
            return;
          }
        }else{
          // A null or empty filename is reported as ERROR_LOADING without touching the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(filename, null);
          return;
        }
      }else if(ACTION_EXPAND.equals(action)){
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion always starts from the static currentPlaylist; the intent only supplies
        // resource ids and an optional filename.
        Playlist playlistToExpand=currentPlaylist;
        Playlist playlist;
        if(playlistToExpand!=null){
          String playlistId=playlistToExpand.id;
          int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename=intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding=(!"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          if(cancelled){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistToExpand.id);
            playlist=null;
            return;
          }else if(playlistToExpand!=null){
            Resources res=getResources();
            if(res!=null){
              // Create expander
              expander=new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              // Expand playlist
              if(expander!=null){
                // All four arrays go to expand(), and build() turns the expander's result into the
                // new Playlist.
                String[] files=res.getStringArray(filesResId);
                String[] titles=res.getStringArray(titlesResId);
                String[] descriptions=res.getStringArray(descriptionsResId);
                String[] trackTypes=res.getStringArray(trackTypesResId);
                // Title, description, artwork and author are copied from the source playlist so
                // that build() keeps them.
                expander.title=playlistToExpand.title;
                expander.description=playlistToExpand.description;
                expander.artwork=playlistToExpand.artwork;
                expander.author=playlistToExpand.author;
                playlist=expander.expand(files, titles, descriptions, trackTypes).build();
              }else{
                playlist=null;
              }
            }else{
              playlist=null;
            }
          }else{
            playlist=null;
          }

          // Cancellation during expand() takes precedence over any playlist it produced.
          if(expander!=null && expander.isCancelled()){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);
            return;
          }else if(playlist!=null){
            setStatus(PlaylistStatus.EXPANDED);
            // The service, the broadcast and currentPlaylist all get the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);
            if(playlist!=null){
              Intent broadcast=new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist=playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so its SAVED or error broadcast follows
            // that one.
            if(saveAfterExpanding){
              savePlaylist(playlist, filename);
            }
            return;
          }else{
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistId);
            return;
          }
        }else{
          // With no current playlist there is no id, so the error broadcast carries only the
          // status.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, null);
          return;
        }
      }else if(ACTION_SAVE.equals(action)){
        // SAVING is recorded before savePlaylist checks its inputs; a null currentPlaylist then
        // ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }else if(ACTION_CANCEL.equals(action)){
        // Handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    if(intent!=null){
      String action=intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
      // effect while another intent is still being handled on the worker thread.
      if(ACTION_CANCEL.equals(action)){
        cancelled=true;
        if(loader!=null){
          loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander!=null){
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
