/*
 * Runs playlist work on a background worker thread: loading a playlist from a named file,
 * expanding the current playlist with track data from string-array resources, and saving it back
 * to a file. Callers send action intents, and onHandleIntent handles them one at a time. It
 * records progress through setStatus and reports each outcome as a local broadcast carrying the
 * filename, the playlist id or the status name. Status is kept both in a volatile field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it
 * from any context. The static currentPlaylist links the actions: load and expand store their
 * result there, and save and expand read it. A CANCEL intent is acted on in onStartCommand, before
 * it is queued, by flagging the running loader or expander.
 */
package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178013_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; error and not-loaded broadcasts copy its name. It is
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker.
     */
    private volatile PlaylistStatus	status		= PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcasting path relies on it being set before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcaster;

    public Audio178013_PlaylistManager() {
        super( "Audio178013_PlaylistManager" );
    }

    // INTENTS
    private static final String	PREFIX							= "pro.holy.bible.king.james.Audio178013.PlaylistManager.";
    private static final String	ACTION_LOAD						= PREFIX+"action.LOAD";
    /**
     * Read with a one-day default in onHandleIntent; zero or a negative value turns off the age
     * check in loadPlaylist.
     */
    private static final String	EXTRA_MAX_AGE_MILLISECS			= "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String	ACTION_SAVE						= PREFIX+"action.SAVE";
    private static final String	ACTION_EXPAND					= PREFIX+"action.EXPAND";
    private static final String	EXTRA_FILES_RES_ID				= "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID";
    private static final String	EXTRA_TITLES_RES_ID				= "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID";
    private static final String	EXTRA_DESCRIPTIONS_RES_ID		= "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String	EXTRA_TRACK_TYPES_RES_ID		= "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String	EXTRA_SAVE_AFTER_EXPANDING		= "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String	ACTION_CANCEL					= PREFIX+"action.CANCEL";

    /**
     * Loader and expander of the most recent operation, kept so onStartCommand and onDestroy can
     * cancel them from the main thread while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader	fileLoader;
    private volatile Playlist.PlaylistExpander	expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the load and expand branches check it before
     * reporting a result.
     */
    private volatile boolean					cancelled;

    // BROADCASTS
    private static final String	BROADCAST_PREFIX				= PREFIX+"broadcast.";
    private static final String	BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String	BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String	BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String	BROADCAST_ERROR					= BROADCAST_PREFIX+"ERROR";

    // EXTRAS
    private static final String	EXTRA_PREFIX				= "pro.holy.bible.king.james.PlaylistManager.extra.";
    private static final String	EXTRA_STATUS				= EXTRA_PREFIX+"STATUS";
    private static final String	EXTRA_FILENAME				= EXTRA_PREFIX+"FILENAME";
    private static final String	EXTRA_PLAYLIST_ID			= EXTRA_PREFIX+"PLAYLIST_ID";


    /**
     * Playlist shared between actions and across service instances: load and expand store their
     * result here, save and expand read it, and setCurrentPlaylist lets other code replace it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * A max age of 0 disables the staleness check, so any file that is read successfully is
     * accepted.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio178013_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return( intent );
    }

    public static String getPrefix() {
        return PREFIX;
    }

    // ACTIONS
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
        // Returns a playlist only when the file was read, was not cancelled, did not fail and is
        // young enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or
        // ERROR_LOADING, or left at the caller's LOADING when the loader was cancelled or failed.
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();

        if( fileLoader != null ) {
            try {
                // Taken before load, so the time spent reading counts toward the file's age.
                long requestTimeMillis = System.currentTimeMillis();

                fileLoader.load( this, filename );

                if( !fileLoader.isCancelled() ) {
                    if( !fileLoader.hasFailed() ) {
                        // if we've specified a max playlist age, enforce it
                        long ageMillisecs = requestTimeMillis-fileLoader.timestamp;

                        // Example: with the one-day default, a file stamped 36 hours before the
                        // request has an age of 129,600,000 ms, above 86,400,000, so it is STALE.
                        // A timestamp later than the request gives a negative age and is STALE
                        // too.
                        if( (maxAgeMillisecs > 0L) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) ) {
                            setStatus( PlaylistStatus.STALE );
                        }
                        else {
                            playlist = fileLoader.getPlaylist( this );

                            setStatus( PlaylistStatus.FRESH );

                            // AudioService is told before onHandleIntent updates currentPlaylist
                            // and sends its LOADED broadcast.
                            AudioService.onPlaylistLoaded( playlist );
                        }
                    }
                }
            }
            catch( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e ) {
                e.printStackTrace();

                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return( playlist );
    }

    /**
     * Sends the current status name, so setStatus must be called first; null filename or id extras
     * are left out rather than sent.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();

        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );

        if( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }

        if( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcaster.sendBroadcast( intent );
    }

    static void setCurrentPlaylist( Playlist current ) {
        currentPlaylist = current;
    }

    private void savePlaylist( Playlist playlist, String filename ) {
        // Rejects bad input before fileLoader is replaced, so a missing playlist or an empty name
        // never reaches the loader.
        if( (playlist == null) || (filename == null) || "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );

            return;
        }

        setStatus( PlaylistStatus.SAVING );

        // Replaces fileLoader; only the SAVING status checked in onDestroy keeps this save from
        // being cancelled there.
        fileLoader = new Playlist.PlaylistLoader( playlist );

        if( fileLoader != null ) {
            try {
                fileLoader.save( this, filename );

                setStatus( PlaylistStatus.SAVED );

                Intent intent = new Intent();

                intent.setAction( BROADCAST_PLAYLIST_SAVED );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( EXTRA_FILENAME, filename );

                broadcaster.sendBroadcast( intent );
            }
            catch( IOException e ) {
                e.printStackTrace();

                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
    }

    private void setStatus( PlaylistStatus status ) {
        this.status = status;

        // readStatus reads the same preference file and STATUS key. commit writes synchronously,
        // so the stored value is current before the matching broadcast goes out.
        SharedPreferences preferences = getSharedPreferences( "pro.holy.bible.king.james.Audio178013.PlaylistManager", Context.MODE_PRIVATE );

        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();

            if( editor != null ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    // STATIC
    static boolean isExpanding( ContextWrapper wrapper ) {
        // Reads the persisted value, not the instance field, so it works from any component with a
        // context.
        return( readStatus( wrapper ) == PlaylistStatus.EXPANDING );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading( ContextWrapper wrapper ) {
        PlaylistStatus status = readStatus( wrapper );

        // EXPANDING counts as loading here, and isSaving counts it as saving too, since an expand
        // may end with a save.
        return( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSaving( ContextWrapper wrapper ) {
        PlaylistStatus status = readStatus( wrapper );

        return( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    private static PlaylistStatus readStatus( ContextWrapper wrapper ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences( "pro.holy.bible.king.james.Audio178013.PlaylistManager", Context.MODE_PRIVATE );

        if( (preferences != null) && preferences.contains( "STATUS" ) ) {
            // The stored string must be a constant name of PlaylistStatus, because valueOf throws
            // IllegalArgumentException otherwise; setStatus only writes such names.
            status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }

        return( status );
    }

    // OVERRIDES
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if( status != PlaylistStatus.SAVING ) {
            if( (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning()) ) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if( intent != null ) {
            final String action = intent.getAction();

            if( ACTION_LOAD.equals( action ) ) {
                // Set before the filename check, so even a rejected request briefly shows as
                // loading before ERROR_LOADING.
                setStatus( PlaylistStatus.LOADING );

                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // A missing extra means a one-day limit; createLoadIntent always sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
                Playlist playlist = null;

                if( (filename != null) && !"".equals( filename ) ) {
                    playlist = loadPlaylist( filename, maxAgeMillisecs );
                }
                else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );

                    return;
                }

                // Cancellation overrides a loaded playlist: even when loadPlaylist returned one,
                // the LOADED broadcast and the currentPlaylist update are skipped. The expander
                // check also catches an earlier expand cancelled in this instance.
                if( cancelled ||
                    ((fileLoader != null) && fileLoader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled()) ) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );

                    return;
                }

                if( playlist != null ) {
                    if( playlist != null ) {
                        Intent broadcast = new Intent();

                        broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                        currentPlaylist = playlist;

                        broadcast.putExtra( EXTRA_FILENAME, filename );
                        broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                        broadcaster.sendBroadcast( broadcast );
                    }
                }
                else {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING, or for LOADING when the
                    // loader failed; the status extra tells receivers which case applies.
                    Intent broadcast = new Intent();

                    broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcast.putExtra( EXTRA_STATUS, status.name() );
                    broadcast.putExtra( EXTRA_FILENAME, filename );

                    broadcaster.sendBroadcast( broadcast );
                }
            }
            else if( ACTION_EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );

                // Expands whatever load, expand or setCurrentPlaylist stored last. Resource ids
                // default to 0 when the extras are absent.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if( sourcePlaylist != null ) {
                    playlistId = sourcePlaylist.id;

                    filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    filename = intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) && !"".equals( filename );
                }
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, null );

                    return;
                }

                if( cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                    broadcastError( null, sourcePlaylist.id );

                    return;
                }
                else if( sourcePlaylist != null ) {
                    Resources resources = getResources();

                    if( resources != null ) {
                        // The expander starts from the source's id and title and copies its
                        // description, author, artwork and category. The expanded playlist keeps
                        // the source metadata, and only its tracks come from the four string
                        // arrays.
                        expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title );

                        if( expander != null ) {
                            String[] files = resources.getStringArray( filesResId );
                            String[] titles = resources.getStringArray( titlesResId );
                            String[] descriptions = resources.getStringArray( descriptionsResId );
                            String[] trackTypes = resources.getStringArray( trackTypesResId );

                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.category = sourcePlaylist.category;

                            expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
                        }
                    }
                }

                // A cancel that arrives during expand is checked first, so a partly built result
                // is discarded rather than broadcast.
                if( (expander != null) && expander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                    broadcastError( null, playlistId );
                }
                else if( expandedPlaylist != null ) {
                    setStatus( PlaylistStatus.EXPANDED );

                    // This passes the expanded playlist, not the source one.
                    AudioService.onPlaylistExpanded( expandedPlaylist );

                    if( expandedPlaylist != null ) {
                        Intent broadcast = new Intent();

                        broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = expandedPlaylist;

                        broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                        broadcaster.sendBroadcast( broadcast );
                    }

                    // Runs after the EXPANDED broadcast and moves the status on to SAVING, then to
                    // SAVED or ERROR_SAVING.
                    if( saveAfterExpanding ) {
                        savePlaylist( expandedPlaylist, filename );
                    }
                }
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, playlistId );
                }
            }
            else if( ACTION_SAVE.equals( action ) ) {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when there is no
                // current playlist or no filename.
                setStatus( PlaylistStatus.SAVING );

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( playlist, filename );
            }
            else if( ACTION_CANCEL.equals( action ) ) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if( (intent != null) && ACTION_CANCEL.equals( intent.getAction() ) ) {
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // reaches an intent still being handled instead of waiting behind it.
            cancelled = true;

            if( fileLoader != null ) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if( expander != null ) {
                expander.cancel();
            }

            // Requests the service stop; onDestroy then repeats the cancellation for whatever is
            // still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still passed on to be queued, and its branch in onHandleIntent does
        // nothing.
        return( super.onStartCommand( intent, flags, startId ) );
    }
}
