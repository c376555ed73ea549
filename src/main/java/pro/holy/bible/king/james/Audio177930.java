/*
 * Runs an audio playlist screen. It gets a Playlist, either built at once from resource arrays or
 * loaded and expanded by Audio177930_PlaylistManager, shows it through PlaylistAdapter in a
 * RecyclerView, and drives a bound AudioService with binder calls and startService intents for
 * play, pause, seek, skip, shuffle and repeat. Service state comes back through local broadcasts
 * handled by AudioServiceReceiver, and PlaylistManagerReceiver swaps in new playlists and passes
 * them to the service through syncServicePlaylist. A second binding, to AudioCacheService, runs
 * CacheSyncTask, which reconciles each row's cache entry with the files on disk and with what the
 * service is playing. Per-row context menus open a metadata dialog, share text, set a ringtone,
 * notification or alarm sound after settings and storage permission steps, or manage cache
 * downloads. Bindings and receivers are set up in onStart and torn down in onStop, and the service
 * fields are set only by the connection callbacks.
 */
package pro.holy.bible.king.james;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport and indicator buttons found in onCreate,
 * and the PlaylistAdapter listener for row taps and row context menus. All user input therefore
 * arrives through onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio177930 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
   /**
    * Read only as the argument to DisplayNames.getName when share text comes out empty. The
    * playTrack and setAsRingtone parameters with the same name shadow it and do not touch this
    * field.
    */
   int trackIndex = -1;
   
   /**
    * Refreshed from PodcastPreferences at every onStart. The intents built here for AudioService
    * put player type 0 whatever this value is.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Tint for the play, pause, previous and next buttons, the title and time texts, and the
    * shuffle or repeat icon when that mode is active. applyColorTheme overwrites it: from the
    * toolbar theme when called with -1 and a toolbar theme exists, otherwise from its argument.
    */
   private int primaryColor = 0xdfffffff;
   /**
    * Background of the music controls. It is recorded only when applyColors receives a value other
    * than -1.
    */
   private int controlsColor;
   /**
    * Tint for the shuffle and repeat icons in their inactive state. applyColorTheme first copies
    * primaryColor into it, then replaces it with the toolbar theme's secondary text color when a
    * toolbar theme exists.
    */
   private int secondaryColor = 0xdfffffff;
   /**
    * Last text handed to setTrackTitle. It is saved under StatusText, compared with the no_track
    * string to decide whether the service's now-playing text may replace it, and checked before
    * the title is cleared on Stopped.
    */
   private String statusText;
   /**
    * Set true only by audioConnection.onServiceConnected, and set false by onStop or
    * onServiceDisconnected. onStop unbinds only while it is true, and playTrack binds again while
    * it is false.
    */
   private boolean audioServiceBound = false;
   /**
    * Follows the cache binding the same way: onStart binds while it is false, cacheConnection sets
    * it true, and onStop unbinds and clears it.
    */
   private boolean cacheServiceBound;
   /**
    * Set when a bind to AudioService has been requested and the connection has not yet reported
    * back, so a second onStart before onServiceConnected does not issue a second bindService.
    * onStop clears it when it unbinds.
    */
   private boolean bindRequested = false;
   /**
    * When true, the next audioConnection.onServiceConnected, or refreshList with a service
    * present, plays track 0 and resets the flag. onCreate starts it at false.
    */
   private boolean autoPlayPending;
   
   /**
    * Display rotation captured near the end of onCreate from the window manager's default display.
    */
   private int lastRotation = -1;
   
   private static boolean showHints = true;
   
   // URL whose page gave no valid metadata
   volatile String lastBadHtml;
   
   // Task for retrieving metadata
   TrackInfoTask trackInfoTask;
   
   // The audio and cache services
   private AudioService audioService;
   /**
    * Both service references are filled by the ServiceConnection callbacks below and are not
    * cleared when onStop unbinds, so code running after onStop still sees the last service object.
    * onDestroy clears audioService.
    */
   private AudioCacheService cacheService;

   /**
    * All three receivers are registered on this LocalBroadcastManager, so they see only broadcasts
    * sent through the same manager inside this process.
    */
   private LocalBroadcastManager broadcastManager;
   
   // The AudioService notification receiver class
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Each receiver field is created and registered in onStart when null, then unregistered and set
    * back to null in onStop. This keeps the registrations paired across start and stop cycles.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   
   // Context menu and share options
   private boolean ringtoneEnabled = false;
   /**
    * These flags decide which per-track context menu entries onCreateItemContextMenu adds and
    * whether onContextItemSelected acts on the matching group ids 1 to 4. shareOptionEnabled
    * separately controls the share action in the options menu.
    */
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareOptionEnabled = true;
   
   /**
    * One Toast reused by showToast. Setting new text on the same object lets a quick series of
    * shuffle or repeat taps replace the message instead of queuing several toasts.
    */
   private Toast toast = null;
   
   // UI components of the music controls
   private View trackInfoView;
   /**
    * Looked up again on every updateNowPlayingUi call and in the Stopped branch of
    * AudioServiceReceiver. onStop sets it to null, which also stops progressUpdater from
    * rescheduling itself.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * The refresh action found in onCreateOptionsMenu, or null when the menu has not been created
    * or has no refresh item. While it is null, stopRefreshAnimation records startProgressWhenReady
    * instead.
    */
   private MenuItem refreshMenuItem;
   
   /**
    * Ids of the two managed dialogs. TRACK_INFO_DIALOG shows the collected metadata.
    * RETRIEVING_TRACK_INFO_DIALOG is a progress dialog, and its onPrepareDialog starts the
    * metadata fetch.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int RETRIEVING_TRACK_INFO_DIALOG = 3;
   
   // Current blink state of the time text
   private boolean blinkOn = false;
   /**
    * Created with the no-argument constructor while the activity is constructed, so it posts to
    * the main thread's looper. Fetch callbacks use it to reach dialogs and toasts.
    */
   private final Handler uiHandler = new Handler();
   
   // Used to make the timer text blink
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
   {
      // Each tick hides or shows the current-time text and then inverts blinkOn, so consecutive
      // ticks alternate. Starting from false, the first tick hides the text and the second shows
      // it. BlinkTimer supplies the timing; the Paused state starts it and startBlinking stops it.
      @Override
      public void run()
      {
         // currentTimeView is bound lazily by setCurrentTimeText, so a tick before that first call
         // does nothing.
         if (currentTimeView != null)
         {
            if (blinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });
   
   // Track to play as soon as possible, or -1
   private int autoPlayTrack = -1;
   
   // Used to maintain state during rotation changes
   private boolean configChanging;
   /**
    * Whether the playlist comes through Audio177930_PlaylistManager rather than straight from
    * resources. It controls saving in onStop and ad resume in onRestart, and it survives rotation
    * through the saved state.
    */
   private boolean playlistIsExpandable;
   /**
    * Whether the options menu keeps its refresh item; it is set true with an expandable playlist.
    */
   private boolean needRefreshAction;
   /**
    * Set by stopRefreshAnimation when the refresh menu item does not exist yet, so
    * onCreateOptionsMenu can replay the expand once it finds the item. startRefreshAnimation
    * clears it.
    */
   private boolean startProgressWhenReady;
   
   /**
    * The playlist shown in the list. PlaylistManagerReceiver replaces it with loaded or expanded
    * playlists. audioConnection replaces it with the service's own instance when both describe the
    * same playlist, so it can be the very object the service plays from.
    */
   private Playlist playlist;
   
   // Task for cache synchronization
   private CacheSyncTask cacheSyncTask;
   /**
    * True while the track info dialog is meant to be open. It is saved so a recreated activity
    * knows the dialog was up, and the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   
   // Track Info dialog state
   String trackInfoTitle;
   /**
    * The values onPrepareDialog renders into the track info dialog. showTrackInfo fills them, and
    * onSaveInstanceState and onCreate carry them across recreation.
    */
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll of the description. It is read from the dialog's ScrollView when state is
    * saved and applied again in onPrepareDialog; showTrackInfo resets it to 0 for a new item.
    */
   int trackInfoScrollY;
   
   /**
    * Dropped when the cache service disconnects.
    */
   private CacheRequest pendingTask;
   /**
    * The item whose metadata is being fetched, or null. It is parcelled into the saved state so
    * that, after recreation, onPrepareDialog for the progress dialog finds the item again. The
    * fetch listeners and showTrackInfo clear it.
    */
   AudioItem gettingInfoItem;
   /**
    * Pending sound request, with -1 meaning none. The type holds this class's codes 1 (ringtone),
    * 2 (notification) or 3 (alarm), which also serve as permission request codes. The track holds
    * a playlist index. Both are kept while the user answers a settings screen or a permission
    * prompt.
    */
   private int pendingRingtoneType = -1;
   private int pendingRingtoneTrack = -1;
   
   /**
    * trackList is used without null checks in several places, so the audio_main layout must
    * provide R.id.recycler.
    */
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   
   /**
    * Static, so every instance of this activity shares one AdHelper for the shouldShowAds
    * decision.
    */
   private static AndromoActivity.AdHelper adGate = new AndromoActivity.AdHelper();

   @Override
   protected final String getActivityType()
   {
      return "Audio";
   }
   
   /**
    * Lower-cases "Audio" and appends "_event", giving "audio_event".
    */
   private static String eventCategory()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Builds the screen in a fixed order: wire the buttons, set up the RecyclerView, restore saved
    * state, read the auto-play extra, then either build the playlist from resources or ask
    * Audio177930_PlaylistManager to load it, and finally apply colors. The playlist step reads
    * showingTrackInfo and the refresh flags restored just before it, so the restore must come
    * first.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The findViewById calls below expect the content view to be in place once super.onCreate
      // returns; trackList in particular is used with no null check.
      super.onCreate(savedInstanceState);
      
      // Get an instance of the broadcast manager
      broadcastManager = LocalBroadcastManager.getInstance(this);
      
      setActivityTitle(R.string.Audio177930_activity_title);
      
      // Show the custom music controller if present
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // When the layout has the music controls ViewStub, it is replaced by the music_controls
      // layout. After inflate the stub removes itself from the view hierarchy.
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // The inflated ViewStub keeps no ID.
         stub.setInflatedId(ViewStub.NO_ID);
         if (stub.inflate() == null)
         {
            stub.setVisibility(View.GONE);
         }
      }
      
      // Handle media controller button presses
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      
      // Previous, next, shuffle and repeat share the activity as their listener, and onClick tells
      // them apart by view id. Each lookup is null-checked because the layout may lack that
      // control.
      ImageButton previous = (ImageButton) findViewById(R.id.prev);
      if (previous != null)
      {
         previous.setOnClickListener(this);
      }
      ImageButton next = (ImageButton) findViewById(R.id.next);
      if (next != null)
      {
         next.setOnClickListener(this);
      }
      
      // Handle shuffle and repeat.
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         shuffle.setOnClickListener(this);
      }
      ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         repeat.setOnClickListener(this);
      }

      // Handle the track list
      trackList = (RecyclerView) findViewById(R.id.recycler);
      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      trackList.setHasFixedSize(true);
      
      // The vertical LinearLayoutManager is kept in a field because savePosition reads the first
      // fully visible row through it, and refreshList scrolls back through it.
      layoutManager = new LinearLayoutManager(this);
      trackList.setLayoutManager(layoutManager);
      
      // Restore last state of activity if available
      boolean trackInfoWasShowing = false;
      // Runs only on recreation. The keys read here are the ones onSaveInstanceState writes, and
      // any key that was not written comes back as null, false or the given default.
      if (savedInstanceState != null)
      {
         // Restore the state of the track info dialog if need be
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A non-null item means a metadata fetch was running when the old instance saved its
         // state. The flag sets the playlist maximum age below to zero.
         trackInfoWasShowing = (gettingInfoItem != null);
         
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         
         // Restore the track title text
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            // Shows the title that was on screen before recreation; setTrackTitle binds the title
            // view lazily.
            setTrackTitle(statusText);
         }
         
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      Intent intent = this.getIntent();
      // Read only on a fresh start, so a rotation does not replay the same auto-play request. -1
      // means no request.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      
      // Check if we are in the middle of loading the playlist
      autoPlayPending = false;
      // If a load is already running, possibly started by the instance before a rotation, no
      // second load is started. PlaylistManagerReceiver picks up its result once onStart registers
      // it.
      if (!Audio177930_PlaylistManager.isLoading(this))
      {
         // If we have to expand the playlist, load it through the PlaylistManager;
         // otherwise build it from the resources right away.
         playlistIsExpandable = Playlist.isExpandable(this,
            R.array.Audio177930_track_types, R.array.Audio177930_track_files);
         // Expandable playlists load asynchronously. The list fills when PLAYLIST_LOADED arrives,
         // or after an expansion that PLAYLIST_NOT_LOADED triggers.
         if (playlistIsExpandable)
         {
            // Expandable playlists get a refresh action
            needRefreshAction = true;
            
            // Maximum age sent with the load. In the normal case it is 24 * 3600 * 1000 =
            // 86,400,000 ms, one day. It is 0 when the track info dialog was showing, or its fetch
            // was running, before recreation.
            long maxAge = 0;
            if ((showingTrackInfo == false) && (trackInfoWasShowing == false))
            {
               maxAge = 24 * 3600 * 1000;
            }
            
            // The action, the file name and the age travel as intent extras.
            // Audio177930_PlaylistManager answers through the local broadcasts registered in
            // onStart.
            Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177930.PlaylistManager.action.LOAD",
                  null, this, Audio177930_PlaylistManager.class);
            loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177930_playlist.json");
            loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(loadIntent);
         }
         else
         {
            // Non-expandable path: the playlist is built synchronously from the four parallel
            // resource arrays, with shuffle and repeat modes from the stored preferences, and
            // shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Audio177930/playlist_513723_552196_177930";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                  R.array.Audio177930_track_files, R.array.Audio177930_track_titles,
                  R.array.Audio177930_track_descriptions, R.array.Audio177930_track_types);
            resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceExpander.shuffleMode = this.getShuffleMode();
            resourceExpander.repeatMode = this.getRepeatMode();
            resourceExpander.ownerClassName = this.getClass().getName();

            // refreshList creates the adapter on this first call. It handles a pending auto-play
            // only if audioService is already set; otherwise audioConnection handles autoPlayTrack
            // when it connects.
            playlist = resourceExpander.build();
            refreshList();
         }
      }
      else
      {
         // With a saved state, the restored expandability flags are kept. On a fresh start they
         // are recomputed because the load under way was not started by this instance.
         if (savedInstanceState == null)
         {
            playlistIsExpandable = Playlist.isExpandable(this,
                  R.array.Audio177930_track_types, R.array.Audio177930_track_files);
            needRefreshAction = playlistIsExpandable;
         }
         
         // If we're expanding, the refresh menu item shows its animation
         if (Audio177930_PlaylistManager.isExpanding(this))
         {
            // stopRefreshAnimation expands the refresh action view, or records
            // startProgressWhenReady so onCreateOptionsMenu expands it once the menu item exists.
            stopRefreshAnimation();
         }
      }
      
      // Hardware volume keys adjust the music stream while this screen has focus.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      findViewById(R.id.contentAdLayout);
      AdManager.load();
      
      // Remember the display rotation
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay(); 
      if (display != null)
      {
         // getRotation reports one of the Surface.ROTATION_ constants.
         lastRotation = display.getRotation();
      }
      
      // -1 asks applyColorTheme to derive the colors from the toolbar theme.
      applyColorTheme(-1);
   }
   
   /**
    * Supplies audio_main as the content view.
    */
   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Called each time showDialog opens a managed dialog, including a dialog restored after
    * recreation. TRACK_INFO_DIALOG is filled from the trackInfo fields.
    * RETRIEVING_TRACK_INFO_DIALOG starts the metadata fetch for gettingInfoItem, whose result ends
    * in showTrackInfo or in the track info listener.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      
      switch (id)
      {
         case TRACK_INFO_DIALOG:
         {
            // trackInfoView is set in onCreateDialog, which runs before the first prepare for this
            // id.
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
               // Configure the view from the current track info
               TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (title != null)
               {
                  String titleText;
                  // A null or empty title falls back to the track_has_no_title string.
                  if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                  {
                     titleText = trackInfoTitle;
                  }
                  else
                  {
                     titleText = getString(R.string.track_has_no_title);
                  }
                  title.setText(titleText);
               }
               
               // Artist
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
               // All five sections follow one rule. Heading, divider line and text are all VISIBLE
               // when the value is non-empty and all GONE otherwise, so a dialog reused for
               // another track does not keep a stale section.
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artist != null)
                  {
                     artist.setText(trackInfoArtist);
                     artist.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artist != null)
                  {
                     artist.setVisibility(View.GONE);
                  }
               }
               
               // Album
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
               // showTrackInfo sets album, artist and year to empty strings, so these three
               // sections are hidden after a fetch that goes through it.
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (album != null)
                  {
                     album.setText(trackInfoAlbum);
                     album.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (album != null)
                  {
                     album.setVisibility(View.GONE);
                  }
               }
               
               // Year
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
               // Year follows the same rule; an empty string hides it just as null does.
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (year != null)
                  {
                     year.setText(trackInfoYear);
                     year.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (year != null)
                  {
                     year.setVisibility(View.GONE);
                  }
               }
               
               // Shoutcast metadata
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               // showTrackInfo fills this stream section with a five-line status block for live
               // streams that return metadata, and sets it empty otherwise.
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcast != null)
                  {
                     shoutcast.setText(trackInfoShoutcast);
                     shoutcast.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcast != null)
                  {
                     shoutcast.setVisibility(View.GONE);
                  }
               }
               
               // Description
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               
               TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
               // The description text comes from the playlist item's description.
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (description != null)
                  {
                     description.setText(trackInfoDescription);
                     description.setVisibility(View.VISIBLE);
                     
                     // Scroll description view to initial position
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // The scroll is posted so it runs after the layout pass for the new text,
                        // when the ScrollView knows the content height. Applied immediately, it
                        // could be limited by the old content extent.
                        scrollView.post(new Runnable()
                        { 
                           @Override 
                           public void run()
                           { 
                              scrollView.scrollTo(0, trackInfoScrollY);
                           } 
                        });
                     }
                  }
               }
               else
               {
                  if (descriptionHeading != null)
                  {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null)
                  {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (description != null)
                  {
                     description.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }
         
         // The fetch starts when the progress dialog is prepared. Live streams go through
         // StreamInfoTask; other items go through TrackInfoTask, fed either an asset descriptor or
         // the URI string.
         case RETRIEVING_TRACK_INFO_DIALOG:
         {
            final AudioItem item = gettingInfoItem;
            // With no item to describe, the dialog removal is posted so it runs after this prepare
            // call returns rather than during it.
            if (item == null)
            {
               if (uiHandler != null)
               {
                  uiHandler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
                     }
                  });
               }
               Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
               return;
            }
            
            // For a live stream, a URI equal to lastBadHtml skips the network fetch and shows the
            // item with empty metadata. A null URI takes the same path, because differsFromLastBad
            // returns false for null.
            if (item.type.isLive())
            {
               // Don't retrieve metadata again for a URL that gave none
               if (differsFromLastBad(item.uri) == true)
               {
                  gettingInfoItem = item;
                  StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener()
                  {
                     @Override
                     public void onResult(StreamMetadata metadata)
                     {
                        showTrackInfo(item, metadata);
                     }
                  });
                  // Stored so the progress dialog's cancel handler and onDestroy can cancel the
                  // running fetch.
                  trackInfoTask = task;
                  task.execute(new String[] { item.uri });
               }
               else
               {
                  StreamMetadata metadata = StreamMetadata.empty();
                  showTrackInfo(item, metadata);
               }
            }
            else
            {
               gettingInfoItem = item;
               
               TrackInfoListener listener = new TrackInfoListener()
               {
                  @Override
                  public void onTrackInfo(TrackMetadata metadata)
                  {
                     // Clears the in-progress marker before handing the metadata to
                     // Audio177930TrackInfoListener for this item.
                     gettingInfoItem = null;
                     new Audio177930TrackInfoListener(Audio177930.this, item).onTrackInfo(metadata);
                  }
               };
               
               if (item.isAsset())
               {
                  TrackInfoTask task = new TrackInfoTask(listener);
                  trackInfoTask = task;
                  try
                  {
                     String assetName = item.uri;
                     // Asset names are relative to the playlist folder when one is set. For folder
                     // "tracks" and URI "intro.mp3" the asset opened is "tracks/intro.mp3"; with a
                     // null or empty folder the URI is used as is.
                     String playlistFolder = playlist != null ? playlist.folder : null;
                     if ((playlistFolder != null) && (!playlistFolder.equals("")))
                     {
                        assetName = playlistFolder + "/" + assetName;
                     }
                     // openFd throws IOException when the asset cannot be opened, which leads to
                     // the catch block below.
                     AssetFileDescriptor fd = this.getAssets().openFd(assetName);
                     task.execute(new AssetFileDescriptor[] { fd });
                  }
                  catch (IOException e)
                  {
                     // Undoes the fetch state, then drops the progress dialog and reports the
                     // error on the UI thread.
                     e.printStackTrace();
                     trackInfoTask = null;
                     gettingInfoItem = null;
                     if (uiHandler != null)
                     {
                        uiHandler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
                              Toast.makeText(Audio177930.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               }
               else
               {
                  // Non-asset items pass the URI string to the task.
                  TrackInfoTask task = new TrackInfoTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[] { item.uri });
               }
            }
            break;
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
   }
   
   /**
    * The framework calls this only when the activity is recreated for a configuration change. The
    * flag marks this instance as going through that recreation, and onPause clears it.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Mark as changing configuration
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   /**
    * Writes the keys onCreate reads back, so a rotation keeps the dialog contents, the status text
    * and the refresh flags.
    */
   @Override
   public void onSaveInstanceState(final Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      // Written only while a fetch is running. On restore a missing key yields null, which
      // onCreate treats as no fetch in progress.
      if (gettingInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", gettingInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing. Otherwise
      // TrackInfoScrollY is not written and the restore uses the default 0.
      if ((showingTrackInfo == true) && (trackInfoView != null))
      {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      outState.putString("StatusText", statusText);
   }
   
   /**
    * Handles changes in theme colors.
    * 
    * @param transparentColor - the background color of the music controls, or -1 to keep it
    * @param primaryColor - the primary theme color, or -1 to take it from the toolbar theme
    */
   @Override
   protected final void applyColors(int transparentColor, int primaryColor)
   {
      // Set the background of the music controls
      if (transparentColor != -1)
      {
         // -1 keeps the current background; any other value is stored and painted onto the music
         // controls container.
         controlsColor = transparentColor;
         
         LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
         if (container != null)
         {
            container.setBackgroundColor(controlsColor);
         }
      }
      
      // Apply the color theme to other controls
      applyColorTheme(primaryColor);
   }

   /**
    * Builds the per-track context menu. The menu item id is the row position and the group id
    * names the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
    * onContextItemSelected recovers both values from the selected item.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if ((playlist != null) && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists, and the header then shows its
            // title; without an item the header shows the generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs telephony; hasPhoneService returns false when the phone
         // type is PHONE_TYPE_NONE.
         if (ringtoneEnabled && hasPhoneService())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationSoundEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmSoundEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   /**
    * The class names come from the activity_000_classes string array.
    */
   @Override
   public final String[] getActivityClasses()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   /**
    * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored. Any other tap plays
    * that track and logs a Play event.
    */
   @Override
   public final void onItemClick(int index)
   {
      if (index < 0)
      {
         return;
      }

      // Begin playing the track at the selected position
      playTrack(index);
      
      eventCategory();
      getString(R.string.Audio177930_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio177930");
   }
      
   /**
    * Dispatches context menu selections: the item id carries the row position and the group id
    * chooses the action. Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19
    * act on cache and playback. Most branches return directly. Only a successful group 11 request
    * and groups 14 and 15 break out to the Play analytics at the end.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      Intent intent;
      
      int index = item.getItemId();
      // An id of -1 carries no row position, so the selection goes to the superclass.
      if (index == -1)
      {
         return super.onContextItemSelected(item);
      }
      switch (item.getGroupId())
      {
         // Ringtone, notification and alarm share one pattern. With WRITE_SETTINGS already
         // granted, they go to the storage permission step. Otherwise they ask for settings access
         // first and resume in onActivityResult with request code 50.
         case 1:
            if (ringtoneEnabled == true)
            {
               if (canWriteSettings())
               {
                  // We can set the ringtone
                  setRingtoneWithPermission(1, index);
               }
               else
               {
                  // Set ringtone after settings permission granted
                  requestWriteSettingsPermission(1, index);
               }
            }
            
            // Handled
            return true;
            
         case 2:
            if (notificationSoundEnabled == true)
            {
               if (canWriteSettings())
               {
                  // We can set the notification sound
                  setRingtoneWithPermission(2, index);
               }
               else
               {
                  // Set notification sound after settings permission granted
                  requestWriteSettingsPermission(2, index);
               }
            }
            
            return true;
            
         case 3:
            if (alarmSoundEnabled == true)
            {
               if (canWriteSettings())
               {
                  // We can set the alarm sound
                  setRingtoneWithPermission(3, index);
               }
               else
               {
                  // Set alarm sound after settings permission granted
                  requestWriteSettingsPermission(3, index);
               }
            }
            
            return true;
            
         case 4:
            if (shareEnabled == true)
            {
               intent = null;
               
               if (playlist != null)
               {
                  AudioItem share = playlist.getItem(index);
                  if (share != null)
                  {
                     // buildListeningText wraps the track line in the listening_to string. The
                     // DisplayNames fallback applies if that result is empty.
                     String text = buildListeningText(share);
                     if (text.length() == 0)
                     {
                        text = this.getString(R.string.listening_to, DisplayNames.getName(this, trackIndex));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            
            // Handled
            return true;
            
         // Track info stores the item and shows the progress dialog; the metadata fetch itself
         // starts in onPrepareDialog.
         case 6:
            if (playlist != null)
            {
               AudioItem info = playlist.getItem(index);
               if (info != null)
               {
                  info.type.isLive();
                  
                  // The metadata is retrieved when the dialog is prepared
                  gettingInfoItem = info;
                  showDialog(RETRIEVING_TRACK_INFO_DIALOG);
               }
            }
            
            // Handled
            return true;
            
         // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent and
         // passed to the cache service as the autoplay intent. It carries a second PendingIntent
         // that loads the saved playlist file.
         case 11:
            // Download the selected file and play it when it's ready
            if (playlist != null)
            {
               AudioItem downloadItem = playlist.getItem(index);
               if ((downloadItem != null) && downloadItem.isCacheable() &&
                   !downloadItem.type.isLive())
               {
                  // Each PendingIntent gets its own RequestCodes.next() code. PendingIntents whose
                  // intents differ only in extras count as the same one when the request code also
                  // matches, so distinct codes keep each new play and load intent separate.
                  int cacheRequestCode = RequestCodes.next();
                  final Playlist currentPlaylist = playlist;
                  final String trackTitle = downloadItem.title;
                  Intent downloadIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY",
                        null, this, AudioService.class);
                  downloadIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
                  downloadIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null)
                  {
                     downloadIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  downloadIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio177930_PlaylistManager.getActionPrefix());
                  if ((trackTitle != null) && (!trackTitle.isEmpty()))
                  {
                     downloadIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", trackTitle);
                  }
                  Intent autoLoadIntent = Audio177930_PlaylistManager.createLoadIntent(this,
                        "Audio177930_playlist.json");
                  downloadIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                              this,
                              RequestCodes.next(),
                              autoLoadIntent,
                              0));
                  PendingIntent downloadTask = PendingIntent.getService(this,
                        cacheRequestCode, downloadIntent, 0);
                  if (downloadTask != null)
                  {
                     // Without a bound cache service, the download goes through an
                     // AudioCacheService start intent carrying the URI, the autoplay flag and the
                     // play PendingIntent. With the service bound, it is a direct method call.
                     if (cacheService == null)
                     {
                        // Delegate the task to the cache service
                        Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                                          null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", downloadItem.uri);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", downloadTask);
                        startService(serviceIntent);
                     }
                     else
                     {
                        cacheService.download(
                           downloadItem.uri,
                           false,
                           true,
                           downloadTask);
                     }
                     // break rather than return, so this successful request reaches the Play
                     // analytics below.
                     break;
                  }
                  else
                  {
                     Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
            }
            return true;
            
         // Download only: the same two routes as group 11, with autoplay false and no play intent.
         case 12:
            // Download and cache the selected file.
            if (playlist != null)
            {
               AudioItem downloadItem = playlist.getItem(index);
               if ((downloadItem != null) && downloadItem.isCacheable() &&
                   !downloadItem.type.isLive())
               {
                  if (cacheService == null)
                  {
                     // Delegate the task to the cache service
                     Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                                       null, this.getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", downloadItem.uri);
                     serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                     startService(serviceIntent);
                  }
                  else
                  {
                     cacheService.downloadFile(downloadItem.uri);
                  }
               }
            }
            return true;
            
         // Cancelling needs a bound cache service; without one the selection is consumed and
         // nothing happens.
         case 13:
            // Cancel a download in progress
            if ((playlist != null) && (cacheService != null))
            {
               AudioItem downloadItem = playlist.getItem(index);
               if (downloadItem != null)
               {
                  cacheService.cancelDownload(downloadItem.uri);
               }
            }
            return true;
            
         // Groups 14 and 15 both play the row and then reach the Play analytics.
         case 14:
         case 15:
            // Start playing the selected item
            playTrack(index);
            break;
            
         // Pause and stop (groups 16 and 17) act only when the service holds this playlist and the
         // row is its current track. In every other case the selection is consumed with no effect.
         case 16:
            // Pause if the track is the current track
            if (audioService != null)
            {
               if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                   (playlist.isCurrentIndex(index) == true))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getPauseAction(),
                                      null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
            }
            return true;
            
         case 17:
            // Stop playing the selected item if it's the current playlist & current track
            if (audioService != null)
            {
               if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                   (playlist.isCurrentIndex(index) == true))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getStopAction(),
                                      null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
            }
            return true;
            
         // Reset progress. On the current track of this playlist, the service seeks to 0 and the
         // cache entry's progress is set to 0. On any other row only the cache entry is reset, and
         // only while the cache service is bound. The list is redrawn when either reset ran.
         case 18:
            // Reset the progress of the selected item
            boolean progressReset = false;
            if ((audioService != null) && (playlist != null))
            {
               if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                   (playlist.isCurrentIndex(index) == true))
               {
                  // If the track is the current track, reset it on the service
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                  {
                     cacheService.setItemProgress(playlist.getUri(index), 0);
                  }
                  progressReset = true;
               }
               else if (cacheService != null)
               {
                  // Otherwise reset the progress kept by the cache service
                  cacheService.setItemProgress(playlist.getUri(index), 0);
                  progressReset = true;
               }
               if (progressReset == true)
               {
                  // Update the list item
                  RecyclerView.Adapter adapter = trackList.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;
            
         // Delete uses the same two routes as the downloads: a DELETE start intent when the cache
         // service is not bound, a direct deleteFile call when it is.
         case 19:
            // Delete a cache file and entry
            if (playlist != null)
            {
               AudioItem cacheItem = playlist.getItem(index);
               if (cacheItem != null)
               {
                  if (cacheService == null)
                  {
                     // Delegate the task to the cache service
                     Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE",
                                                       null, this.getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", cacheItem.uri);
                     startService(serviceIntent);
                  }
                  else
                  {
                     cacheService.deleteFile(cacheItem.uri);
                  }
               }
            }
            return true;
            
         default:
            return super.onContextItemSelected(item);
      }

      // Log a "now playing" analytics message for "Play" items.
      eventCategory();
      // Reached only through the break statements above, from a successful group 11 request or
      // from groups 14 and 15.
      getString(R.string.Audio177930_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio177930");
      
      return true;
   }

   /**
    * Saves the list scroll position and the playlist state every time the activity leaves the
    * foreground, and resets configChanging.
    */
   @Override
   protected void onPause()
   {
      super.onPause();
      savePosition();
      configChanging = false;
   }
   
   /**
    * Ads resume on restart only for expandable playlists.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      
      if (playlistIsExpandable)
      {
         AdManager.resume();
      }
   }
   
   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   /**
    * Binds the cache and audio services, registers the three local receivers, and paints the
    * now-playing state. The bindings complete asynchronously, so the closing updateNowPlayingUi
    * runs before the new binding reports back; audioConnection runs it again once it does.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      // Bind to the cache service; the cache sync task starts once it is bound
      if (!cacheServiceBound)
      {
          // cacheConnection starts the CacheSyncTask once this binding completes.
          bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Determine the type of audio player for this app set by the user
      playerType = PodcastPreferences.getPlayerType(this);
      
      // Bind to the AudioService, creating it if need be
      if ((audioServiceBound == false) && (bindRequested == false))
      {
         // Set the flag indicating that we've sent the bind request
         bindRequested = true;
         
         // The START action and player type 0 reach the service through the bind intent.
         // BIND_AUTO_CREATE creates the service if it is not running.
         Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START",
                                    null, this, AudioService.class);
         intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Create the audio service receiver if need be and register it
      if (audioServiceReceiver == null)
      {
         // Set filter to only receive intents related to playback
         IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
         // Covers the service's state, now-playing text, position, track change and error
         // broadcasts. AudioServiceReceiver ignores all of them while the service holds another
         // playlist.
         filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
         filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
         filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      
      // Create the "set ringtone" receiver if need be and register it
      if (ringtoneReceiver == null)
      {
         // Set filter to catch notifications that ringtones have been created
         IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
         filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      // Create the PlaylistManager receiver if need be and register it
      if (playlistReceiver == null)
      {
         // Playlist manager results: loaded, not loaded, saved, expanded and error.
         IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      
      // Synchronize the UI with the AudioService's state
      updateNowPlayingUi();
   }
   
   /**
    * Releases what onStart set up: it unbinds the cache service, saves an expandable playlist,
    * cancels the cache sync, unbinds the audio service and unregisters the three receivers. An
    * expandable list is saved each time the screen stops, unless a save is already running.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      // Unbind the cache service
      if (cacheServiceBound)
      {
          unbindService(cacheConnection);
          cacheServiceBound = false;
      }
      
      // Save the playlist if it can be expanded and isn't being saved already
      if ((playlistIsExpandable == true) &&
           !Audio177930_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }
      
      // Kill any active cache sync task
      if (cacheSyncTask != null)
      {
         // cancel(true) interrupts the worker. Its loops also check isCancelled between rows, and
         // onPostExecute skips the redraw for a cancelled task.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      
      // Disconnect the audio service
      if (audioServiceBound == true)
      {
         // bindRequested is reset together with the binding, so the next onStart binds again.
         unbindService(audioConnection);
         audioServiceBound = false;
         bindRequested = false;
      }
      
      // Disconnect from the audio service
      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      
      // Disconnect from the ringtone builder
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      
      // Disconnect from the PlaylistManager service
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      
      // Remove references to activity components so they
      // can be reconnected on the subsequent onStart()
      trackTitleView = null;
      // Nulling the title view and the seek bar makes the next setTrackTitle and
      // updateNowPlayingUi look them up again. A null seekBar also stops progressUpdater from
      // rescheduling.
      seekBar = null;
      
      // startBlinking stops the blink timer and leaves the time visible. startRefreshAnimation
      // collapses the refresh action and clears the deferred flag. Neither state carries over to
      // the next start.
      startBlinking();
      startRefreshAnimation();
   }
   
   /**
    * @param item - the track to describe
    * @return returns the text used to announce what track you're listening to
    */
   private String buildListeningText(AudioItem item)
   {
      // Builds the share text. With title "Intro", artist "Choir" and album "Live" the details
      // give "Intro (Choir, Live)". A shareable item then gets a space and its URI appended, and
      // the whole string goes into the listening_to format. A null item gives an empty title.
      String title = "";
      if (item != null)
      {
         title = item.title;
         if ((title != null) && (title.length() > 0))
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
               // There are details, not just a title
               title += " (";
               // Artist comes first, then album, then year, separated by commas. The parentheses
               // are added only when at least one detail is present.
               if (hasArtist)
               {
                  title += artist;
                  if (hasAlbum)
                  {
                     title += ", " + album;
                  }
                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  title += album;
                  if (hasYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  title += year;
               }
               title += ")";
            }
            
            // Add a URL if the item is shareable
            if (item.isShareable() == true)
            {
               if (title.length() > 0)
               {
                  title += " ";
               }
               title += item.uri;
            }
         }
         else
         {
            // If the item doesn't have a title, then try using the URL
            title = item.uri;
            // An untitled item uses its URI as the title and does not get the URI appended a
            // second time. A null or empty URI leaves the title empty.
            if ((title == null) || (title.length() == 0))
            {
               // Clear the title if there's no title or URL to share
               title = "";
            }
         }
      }
      // The title is formatted even when empty, so the result is then the listening_to string with
      // an empty argument.
      String text = this.getString(R.string.listening_to, title);
      return text;
   }

   /**
    * Handles the music control buttons by view id. Previous and next go to the service only when
    * it holds this playlist; otherwise they just move the local selection and redraw the list.
    * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
    * and back to OFF, each with a toast.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }
      
      Intent intent;
      int viewId = view.getId();
      if (viewId == R.id.play)
      {
         if (audioService == null)
         {
            return;
         }
         
         // Set the playlist
         audioService.setPlaylist(playlist);
         // Play hands the local playlist to the service, then sends the play action with the
         // playlist's current index, or 0 when there is no playlist.
         audioService.startIndex = 0;
         intent = new Intent(audioService.getPlayAction(),
                             null, this, audioService.getClass());
         intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
         intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
         startService(intent);
         
         // Log a "now playing" analytics message for "Play" items.
         eventCategory();
         getString(R.string.Audio177930_activity_title);
         Analytics.logEvent("Audio", "Play", "Audio177930");
      }
      else if (viewId == R.id.pause)
      {
         if (audioService == null)
         {
            return;
         }
         intent = new Intent(audioService.getPauseAction(),
                             null, this, audioService.getClass());
         startService(intent);
      }
      else if (viewId == R.id.stop)
      {
         if (audioService == null)
         {
            return;
         }
         intent = new Intent(audioService.getStopAction(),
                             null, this, audioService.getClass());
         startService(intent);
      }
      else if (viewId == R.id.prev)
      {
         // isCurrentPlaylistPlaying returns true only with a non-null audioService, so the service
         // calls in this branch have a service to call.
         if (isCurrentPlaylistPlaying() == true)
         {
            intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
            startService(intent);
         }
         else
         {
            // Without the service, previous only moves the playlist's current index; nothing plays
            // until Play is pressed.
            if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = trackList.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (viewId == R.id.next)
      {
         // The local move for next uses AdvanceReason.MANUAL.
         if (isCurrentPlaylistPlaying() == true)
         {
            intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
            startService(intent);
         }
         else
         {
            if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = trackList.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
         // Shuffle/unshuffle the playlist
         Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
         // Any mode other than SEQUENTIAL counts as shuffled, so this toggle turns it off.
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            // Turn "Shuffle" on
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            // Turn "Shuffle" off (sequential mode)
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         }
         
         return;
      }
      else if (viewId == R.id.indicator_repeat)
      {
         // Repeat the song/playlist or not at all
         Playlist.RepeatMode repeatMode = getRepeatMode();
         // One step per tap: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to
         // OFF.
         switch (repeatMode)
         {
            case OFF:
               // Repeat the current song
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               return;
               
            case ONE_TRACK:
               // Repeat all songs
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               return;
               
            case ALL_TRACKS:
               // Don't repeat (OFF)
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               return;
         }
         
         return;
      }
      else
      {
         return;
      }
   }
   
   /**
    * Inflates the options menu and pins the share action or removes it. It keeps a reference to
    * the refresh item or removes that item, and replays an expand that stopRefreshAnimation
    * deferred because the item did not yet exist.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      
      if (shareOptionEnabled == true)
      {
         // Make the share icon visible
         MenuItem share = menu.findItem(R.id.share);
         if (share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null)
            {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         // Remove the share option
         menu.removeItem(R.id.share);
      }
      
      // Handle the refresh menu item
      if (needRefreshAction)
      {
         // Get a reference to the menu item
         refreshMenuItem = menu.findItem(R.id.refresh);
         
         // Apply the animation that was deferred because the menu item didn't exist
         if (startProgressWhenReady)
         {
            // startProgressWhenReady was set because an expand or load began before the menu
            // existed. stopRefreshAnimation now finds the item, expands it and clears the flag.
            stopRefreshAnimation();
         }
      }
      else
      {
         // With no refresh action the reference is dropped, so stopRefreshAnimation defers through
         // startProgressWhenReady instead of using a removed item.
         refreshMenuItem = null;
         
         // Remove the menu option
         menu.removeItem(R.id.refresh);
      }
      
      boolean topResult = super.createOptionsMenu(inflater, menu);
      return topResult;
   }

   /**
    * Cancels a running metadata fetch and clears the fetch marker before the activity goes. On
    * recreation, onSaveInstanceState has already written gettingInfoItem, so the new instance
    * still gets it from the bundle.
    */
   @Override
   protected void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingInfoItem = null;
      
      // Clear cached references to services
      audioService = null;
      
      super.onDestroy();
   }

   /**
    * Creates the two managed dialogs. The track info view is inflated once and kept in
    * trackInfoView for onPrepareDialog and onSaveInstanceState. The OK button and cancel both
    * clear showingTrackInfo, so a later recreation does not treat the dialog as open.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, final int which)
                  {
                     // Mark the dialog as dismissed
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     // Mark the dialog as dismissed
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         
         case RETRIEVING_TRACK_INFO_DIALOG:
            // Indeterminate progress dialog. Cancelling it stops the running fetch, clears the
            // fetch state and removes the dialog, so the next showDialog creates it afresh.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     // The user closed the dialog, so stop retrieving the info
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingInfoItem = null;
                     removeDialog(RETRIEVING_TRACK_INFO_DIALOG); 
                  }
               }
            });
            dialog = progressDialog;
            break;
         
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      
      return dialog;
   }
   
   /**
    * Delegates the ad decision to the shared static AdHelper.
    */
   @Override
   protected final boolean shouldShowAds()
   {
      String reason = "none";
      boolean permitted = adGate.isEnabled(this, reason);
      return permitted;
   }

   /**
    * The title comes from the Audio177930_activity_title string.
    */
   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Audio177930_activity_title);
   }
   
   @Override
   public final void loadAds()
   {
      super.loadAds();
      findViewById(R.id.contentAdLayout);
      AdManager.load();
   }
   
   /**
    * Handles the options menu. goto_current_track only shows the no_current_track toast. Refresh
    * saves the list position before asking the manager to expand. The shuffle items apply the mode
    * without a toast and leave handled false. The repeat items apply a mode only when a playlist
    * exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Intent intent;
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      
      boolean handled = false;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         
         case R.id.refresh:
            // Save the list position before refreshing
            savePosition();
            expandPlaylist();
            
            eventCategory();
            getString(R.string.Audio177930_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio177930");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;
         
         // Share prefers the service's now-playing text when the service has a track, unless that
         // text equals no_track, and appends the current item's URI when it is shareable. Without
         // a service track it builds text from the playlist's current item, and an empty result
         // falls back to DisplayNames.
         case R.id.share:
            // Share the current track via the "listening to" message
            String title = "";
            if ((audioService != null) && (audioService.hasTrack() == true))
            {
               String trackTitle = audioService.getNowPlayingText();
               if ((trackTitle != null) && (trackTitle.length() > 0) &&
                   !trackTitle.equals(this.getString(R.string.no_track)))
               {
                  title = this.getString(R.string.listening_to, trackTitle);
               }
               
               // Add a URL if the item is shareable
               AudioItem current = audioService.getCurrentItem();
               if ((current != null) && (current.isShareable() == true))
               {
                  if (title.length() > 0)
                  {
                     title += " ";
                  }
                  title += current.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               title = buildListeningText(playlist.getCurrentItem());
            }
            if (title.length() == 0)
            {
               title = this.getString(R.string.listening_to, DisplayNames.getName(this, trackIndex));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            handled = true;
            break;
         
         case R.id.stop:
            // Stop the track if there is an audio service
            if (audioService != null)
            {
               intent = new Intent(audioService.getStopAction(),
                                   null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         
         case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
            
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
         
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
            
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
            
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
      }
      
      // If we've handled the message, return true.
      if (handled)
      {
         return true;
      }
      
      return super.onOptionsItemSelected(item);
   }
   
   /**
    * Checks the radio item matching the stored shuffle and repeat modes each time the menu is
    * about to show. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Set the radio button on the Shuffle menu
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null)
      {
         SubMenu subMenu = shuffleMenuItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.ShuffleMode sequentialMode = getShuffleMode();
            MenuItem groupItem = subMenu.findItem(sequentialMode == Playlist.ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (groupItem != null)
            {
               groupItem.setChecked(true);
            }
         }
      }
      
      // Set the radio button on the Repeat menu
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
         SubMenu subMenu = repeatMenuItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int repeatItemId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  repeatItemId = R.id.repeat_mode_single;
                  break;
                  
               case ALL_TRACKS:
                  repeatItemId = R.id.repeat_mode_all;
                  break;
                  
               default:
                  break;
            }
            MenuItem groupItem = subMenu.findItem(repeatItemId);
            if (groupItem != null)
            {
               groupItem.setChecked(true);
            }
         }
      }
      
      boolean topResult = super.onPrepareOptionsMenu(menu);
      return topResult;
   }
   
   @Override
   protected void onUserLeaveHint()
   {
   }
   
   /**
    * The request code is the sound code from setRingtoneWithPermission: 1 sets TYPE_RINGTONE, 2
    * TYPE_NOTIFICATION and 3 TYPE_ALARM for pendingRingtoneTrack. The pending fields are cleared
    * afterwards in every case, granted or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            // An interrupted request delivers empty result arrays, which the length check treats
            // as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
            
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Ensure set ringtone flags are reset
      pendingRingtoneType = -1;
      pendingRingtoneTrack = -1;
   }
   
   /**
    * Request code 50 returns from the write-settings screen opened by
    * requestWriteSettingsPermission. The result code is not used; the permission is checked again,
    * and if it is granted and both pending fields are set, the flow goes on to the storage
    * permission step.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50:
            if (canWriteSettings())
            {
               // Set the ringtone if we got permission and the pending
               // ringtone type and track values are both valid
               if ((pendingRingtoneType != -1) && (pendingRingtoneTrack != -1))
               {
                  setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
               }
            }
            else
            {
               // Clear the pending ringtone flags since we got no permission
               pendingRingtoneType = -1;
               pendingRingtoneTrack = -1;
            }
            break;
      }
      
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   /**
    * @return returns the current shuffle mode
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      // The mode is stored under PLAYLIST_MODE and defaults to SEQUENTIAL. valueOf throws
      // IllegalArgumentException for a stored name that is not a ShuffleMode constant. The
      // playlist, service and SEQUENTIAL fallbacks below apply only when getPrefs returns null.
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode shuffleMode = null;
      if (prefs != null)
      {
         String sequential = Playlist.ShuffleMode.SEQUENTIAL.name();
         String modeName = prefs.getString("PLAYLIST_MODE", sequential);
         shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
      }
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }
   
   /**
    * Sets the shuffle mode
    * @param mode - SEQUENTIAL or SHUFFLE
    * @param toastMessage - message to show for the new shuffle mode
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
   {
      // Applies the mode to the local playlist and then to the service's playlist, updates the
      // icon, stores the name under PLAYLIST_MODE, and shows the toast when a message is given.
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Shuffle the service playlist unless it has the same tracks as ours
            boolean tracksMatch = (playlist != null ? 
                                   servicePlaylist.hasSameOrder(playlist) :
                                   false);
            // When audioConnection made both references the same object, the local shuffle above
            // has already reordered it. If hasSameOrder reports a match, the service list is not
            // shuffled again, which keeps the two orders the same.
            if (!tracksMatch)
            {
               servicePlaylist.shuffle();
            }
         }
      }
      
      // Update the UI
      updateShuffleIcon(mode);
      
      // Save the new shuffle mode
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes the preference synchronously on the calling thread.
            editor.commit();
         }
      }
      
      // Toast a note
      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
         showToast(toastMessage);
      }
   }
   
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      // SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL and any
      // other value reset the drawable to ic_shuffle_black_24dp and tint it with secondaryColor.
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         int tint = secondaryColor;
         switch (mode)
         {
            case SHUFFLE:
               tint = primaryColor;
               break;
               
            case SEQUENTIAL:
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               tint = secondaryColor;
               break;
         }
         shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Ignores null or empty messages. The first call creates the shared Toast with empty text;
    * later calls only change its text and show it again.
    */
   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
      {
         if (toast == null)
         {
            toast = Toast.makeText(Audio177930.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   /**
    * @return returns the current repeat mode
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      // The mode is stored under REPEAT_MODE with OFF as the default. Unknown names and the
      // fallbacks behave as in getShuffleMode.
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode repeatMode = null;
      if (prefs != null)
      {
         String defaultModeName = Playlist.RepeatMode.OFF.name();
         String modeName = prefs.getString("REPEAT_MODE", defaultModeName);
         repeatMode = Playlist.RepeatMode.valueOf(modeName);
      }
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            return playlist.repeatMode;
         }
         if (audioService != null)
         {
            return audioService.getRepeatMode();
         }
         repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }
   
   /**
    * Sets the repeat mode
    * @param mode - the new repeat mode
    * @param toastMessage - message to show for the new repeat mode
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
   {
      // Applies the mode to the service, the local playlist, the icon and REPEAT_MODE in the
      // preferences, then shows the toast when a message is given.
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      
      // Update the UI
      updateRepeatIcon(mode);
      
      // Save the new repeat mode
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      
      // Toast a note to the user
      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
         showToast(toastMessage);
      }
   }
   
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      // Each mode picks a drawable: ONE_TRACK the repeat-one icon, ALL_TRACKS and OFF the plain
      // repeat icon. Active modes take primaryColor and OFF takes secondaryColor.
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         int tint = secondaryColor;
         switch (mode)
         {
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               tint = primaryColor;
               break;
               
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               tint = primaryColor;
               break;
               
            case OFF:
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               tint = secondaryColor;
               break;
         }
         // This call replaces any color filter set inside the switch, so the final tint is
         // primaryColor or secondaryColor.
         repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Updates the state of the play/pause button based
    * on the indicated current playback state
    * 
    * @param isPlaying - true for playing, false for paused/stopped
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // The pause button shows only when playback is reported and the service holds this playlist;
      // every other combination shows the play button. Both buttons are looked up lazily if
      // onCreate did not find them.
      if (isPlaying && isCurrentPlaylistPlaying())
      {
         // Playing, so hide the play button and show the pause button
         if (playButton == null)
         {
            playButton = (ImageButton) findViewById(R.id.play);
         }
         if (playButton != null)
         {
            playButton.setVisibility(View.GONE);
         }
         if (pauseButton == null)
         {
            pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         // Stopped or paused, so show the play button and hide the pause button
         if (playButton == null)
         {
            playButton = (ImageButton) findViewById(R.id.play);
         }
         if (playButton != null)
         {
            playButton.setVisibility(View.VISIBLE);
         }
         if (pauseButton == null)
         {
            pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * @param url - selected URL
    * @return returns true if the url differs from the lastBad7Html state
    */
   private boolean differsFromLastBad(final String url)
   {
      // Compares with equals, so a null URL returns false. With lastBadHtml "u1", the URL "u2"
      // differs and "u1" does not.
      boolean differs = ((url != null) && (url.equals(lastBadHtml) == false));
      return differs;
   }
   
   /**
    * @param path - the cached file path
    * @return returns true if the cache service resolves the path to an existing file
    */
   private boolean cachedFileExists(String path)
   {
      // Returns false when the cache service is not bound or the path is empty. Otherwise
      // getFilePath maps the key to a path and File.exists checks the disk.
      return (cacheService != null) && (path != null) && (path.length() > 0) &&
             new File(cacheService.getFilePath(path)).exists();
   }
   
   /**
    * Checks the storage permission and sets the ringtone; if the app hasn't
    * the permission, request it from the user
    * 
    * @param ringtoneType - request code: 1 ringtone, 2 notification sound, 3 alarm sound
    * @param trackPos - index of the track
    */
   private void setRingtoneWithPermission(int ringtoneType, int trackPos)
   {
      // Stores the request first, because the permission answer arrives later in
      // onRequestPermissionsResult, which reads pendingRingtoneTrack. Without
      // WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose Yes asks for the
      // permission, or asks directly, with the sound code as request code. With the permission it
      // sets the sound now and clears the pending fields.
      pendingRingtoneType = ringtoneType;
      pendingRingtoneTrack = trackPos;
      String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
      int permCheck = ContextCompat.checkSelfPermission(this, permission);
      if (permCheck != PackageManager.PERMISSION_GRANTED)
      {
         // We don't have permission to write the external storage, so
         // we can't build the ringtone file at all.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
         {
            // Explain to the user why we need to write to the storage
            String title = this.getString(R.string.file_save_permission_request);
            
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // The request code is pendingRingtoneType, set at the top of this method.
                        // No or cancel clears the pending request instead.
                        ActivityCompat.requestPermissions(Audio177930.this,
                                                          new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                          pendingRingtoneType);
                        break;
                     }
                     
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        // Reset the pending ringtone fields
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                     }
                  }
               }
            };
            
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Ensure that the pending ringtone type and track are reset
                  pendingRingtoneType = -1;
                  pendingRingtoneTrack = -1;
               }
            };
            
            // Show the confirmation dialog
            showConfirmDialog(title, okListener, cancelListener);
            return;
         }
         else
         {
            // Request the permission with no explanation
            ActivityCompat.requestPermissions(this,
                                              new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                              ringtoneType);
            return;
         }
      }

      // Set the ringtone since we have permission
      switch (ringtoneType)
      {
         // Codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
         // TYPE_ALARM (4). The local code 3 and the constant 4 differ, so the two numbering
         // schemes must not be mixed. Any other code sets nothing.
         case 1:
         {
            setAsRingtone(trackPos, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         
         case 2:
         {
            setAsRingtone(trackPos, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         
         case 3:
         {
            setAsRingtone(trackPos, RingtoneManager.TYPE_ALARM);
            break;
         }
      }

      // Reset the pending ringtone fields since they're no longer needed
      pendingRingtoneType = -1;
      pendingRingtoneTrack = -1;
   }
   
   /**
    * Asks the user to allow changing the system settings, then opens the settings screen
    * 
    * @param ringtoneType - request code: 1 ringtone, 2 notification sound, 3 alarm sound
    * @param trackPos - index of the track
    */
   private void requestWriteSettingsPermission(int ringtoneType, int trackPos)
   {
      // Records the pending request, then asks for confirmation. Yes opens the system page for
      // managing this package's write-settings access with request code 50; No or cancel clears
      // the pending request.
      pendingRingtoneType = ringtoneType;
      pendingRingtoneTrack = trackPos;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     // The package: data URI targets this application's own entry on that settings
                     // page.
                     intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                     startActivityForResult(intent, 50);
                     break;
                  }
                  
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                     pendingRingtoneType = -1;
                     pendingRingtoneTrack = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRingtoneType = -1;
               pendingRingtoneTrack = -1;
            }
         });
   }
   
   /**
    * Sends an intent to the SetRingtoneService for processing
    * 
    * @param trackIndex - the index of the track to process
    * @param ringtoneType - RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    */
   private void setAsRingtone(int trackIndex, int ringtoneType)
   {
      // Checks run in order: external storage mounted, a playlist present, a valid index with an
      // item, not a live stream, and a phone when the type is TYPE_RINGTONE. Each failure shows
      // its own toast. When all pass, SetRingtoneService receives the item, the playlist folder
      // and the type.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         // There is storage available, so continue
         AudioItem selected = null;
         if (playlist != null)
         {
            // An invalid index leaves selected null, which leads to the could-not-get-item toast
            // below.
            if (playlist.isValidIndex(trackIndex))
            {
               selected = playlist.getItem(trackIndex);
            }
         }
         else
         {
            // We can't do anything without a playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
         }
         
         if (selected == null)
         {
            // We can't do anything without knowing which item was selected
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                  Toast.LENGTH_LONG).show();
            return;
         }
         else if (selected.type.isLive() == true)
         {
            // Live streams cannot be set as a sound; the toast names the sound type through
            // getRingtoneTypeName.
            String format = this.getString(R.string.unable_to_set_live_stream,
                  getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
            return;
         }
         if ((hasPhoneService() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
         {
            // The user can't set a ringtone since the device lacks a phone
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                  Toast.LENGTH_LONG).show();
            return;
         }
         else
         {
            // Let the SetRingtoneService set the sound
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", selected);
            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
         }
      }
      else
      {
         // No external storage
         String format = this.getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(ringtoneType));
         Toast.makeText(this, format, Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * @return something user-friendly that displays the ringtone type
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      // Maps a RingtoneManager type to its label resource.
      int typeId = R.string.ringtone;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            typeId = R.string.ringtone;
            break;
            
         case RingtoneManager.TYPE_NOTIFICATION:
            typeId = R.string.notification_sound;
            break;
            
         case RingtoneManager.TYPE_ALARM:
            typeId = R.string.alarm_sound;
            break;
            
         default:
            // Any type other than the three handled ones throws. The callers in this class pass
            // only those three.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      String type = this.getString(typeId);
      return type;
   }
   
   /**
    * Fills in the track info from the metadata and shows the track info dialog
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
   {
      // The fetch fields are cleared at once, on whatever thread delivers the result. All view and
      // dialog work is posted to uiHandler.
      trackInfoTask = null;
      gettingInfoItem = null;
      
      if (uiHandler != null)
      {
         uiHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Remove the progress dialog if it's still there
               removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
               
               // metadata is compared with StreamMetadata.empty() by reference. Without metadata
               // the dialog shows the item title and an empty stream section.
               if ((metadata == null) || (metadata == StreamMetadata.empty()))
               {
                  // Indicate that this item has no metadata
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else
               {
                  // Track info/metadata exists; let's show it
                  String eolChar = System.getProperty("line.separator");
                  String titleText = metadata.getSongTitle();
                  if (titleText.length() > 0)
                  {
                     // With a song title, the dialog title becomes the item title, two line
                     // separators and the song: item "Radio" and song "Hymn" give Radio, a blank
                     // line, then Hymn.
                     trackInfoTitle = item.title + eolChar + eolChar + metadata.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title; 
                  }
                  
                  // Create metadata info for this item
                  String shoutcastInfo = "";
                  // The stream text has five lines: online when status is non-zero and offline
                  // when it is zero, then current and unique listeners, peak listeners, maximum
                  // listeners and bitrate, joined with the platform line separator.
                  String status = Audio177930.this.getString(
                        (metadata.status != 0 ? R.string.metadata_status_online : 
                                                R.string.metadata_status_offline));
                  shoutcastInfo = status;
                  shoutcastInfo += eolChar + Audio177930.this.getString(
                        R.string.metadata_current_listeners, 
                        metadata.currentListeners, metadata.uniqueListeners);
                  shoutcastInfo += eolChar + Audio177930.this.getString(
                        R.string.metadata_peak_listeners, 
                        metadata.peakListeners);
                  shoutcastInfo += eolChar + Audio177930.this.getString(
                        R.string.metadata_max_listeners, 
                        metadata.maxListeners);
                  shoutcastInfo += eolChar + Audio177930.this.getString(
                        R.string.metadata_bitrate, 
                        metadata.bitrate);
                  trackInfoShoutcast = shoutcastInfo;
               }
               // Artist, album and year are emptied so onPrepareDialog hides those sections. The
               // description comes from the item, and the scroll starts at the top.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               
               // Activate the track info dialog
               showingTrackInfo = true;
               // showingTrackInfo is set before showDialog, so onPrepareDialog fills the dialog.
               showDialog(TRACK_INFO_DIALOG);
               // The label comes from differsFromLastBad, so it reads "Valid 7.html" unless the
               // item's URI equals lastBadHtml or is null.
               Analytics.logEvent("Audio", "Show Track Info", 
                                           (differsFromLastBad(item.uri) ?
                                            "Valid 7.html" :
                                            "Invalid 7.html"));
            }
         });
      }
   }
   
   /**
    * Shows a confirmation dialog with the given message
    */
   private void showConfirmDialog(final String confirmation,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener)
   {
      // One listener serves both buttons, so callers switch on BUTTON_POSITIVE and
      // BUTTON_NEGATIVE. The cancel listener covers a dialog that is cancelled instead of
      // answered.
      new AlertDialog.Builder(this)
         .setMessage(confirmation)
         .setPositiveButton(android.R.string.yes, onClickListener)
         .setNegativeButton(android.R.string.no, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
   }
   
   /**
    * Before API 23 (M) there is no runtime WRITE_SETTINGS check, so it returns true. From M on,
    * Settings.System.canWrite decides.
    */
   private boolean canWriteSettings()
   {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         result = Settings.System.canWrite(this);
      }
      return result;
   }
   
   private boolean hasPhoneService()
   {
      TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a device
      // without telephony, returns false.
      boolean hasPhone = (phone == null) || (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      return hasPhone;
   }
   
   // Applies the refresh action animation change to the refresh menu item
   private void startRefreshAnimation()
   {
      // Collapses the refresh action view and clears the deferred flag. It runs when an expansion
      // finishes or fails, and in onStop.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }
   
   // Applies the refresh action animation change, or defers it until the menu item exists
   private void stopRefreshAnimation()
   {
      // Expands the refresh action view when the item exists, and otherwise records
      // startProgressWhenReady so onCreateOptionsMenu expands it later. It runs when an expansion
      // starts, and from onCreate while the manager is expanding.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }
      
   private void savePlaylist()
   {
      // Save the contents of the playlist
      Intent intent = new Intent("pro.holy.bible.king.james.Audio177930.PlaylistManager.action.SAVE",
            null, this, Audio177930_PlaylistManager.class);
      intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177930_playlist.json");
      
      // The playlist goes into the manager's static setCurrentPlaylist before the SAVE intent is
      // sent, so it is in place when the service handles the request. The intent itself carries
      // only the file name.
      Audio177930_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   
   /**
    * Saves the list position and the playlist state
    */
   private void savePosition()
   {
      // Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition
      // returns -1, as when no row is fully visible. It also stores the playlist's player state
      // name and current index. These go to the activity-private getPreferences file, separate
      // from getPrefs; refreshList reads listIndex back.
      if (layoutManager != null)
      {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1)
         {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }
   
   /**
    * Hands a loaded playlist to the audio service, keeping the service's current track
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Does nothing without a service or a new playlist. If the service holds a playlist that
      // matches neither the current field nor the playlist behind newPlaylist, it returns and
      // leaves the service alone. If the service holds the same playlist in another instance,
      // newPlaylist's current index is moved to the service's current item. The service's state is
      // then copied, and newPlaylist becomes the service's playlist.
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // Both callers assign newPlaylist to the playlist field before calling, so this
            // compares the service list with the new one.
            if (!servicePlaylist.matches(playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               
               // Ensure that the playlist's current track is the service's track
               int pos = servicePlaylist.getCurrentIndex();
               // Keeps the service's index when the new list has the same item there; otherwise it
               // searches the new list for the service's item, first as an item, then by URI.
               // Example: the service plays X at index 3 and the new list holds X at 5, so areSame
               // fails at 3, indexOf finds 5, and the new current index is 5.
               if ((pos == -1) ||
                   !AudioItem.areSame(newPlaylist.getItem(pos),
                                          audioService.getCurrentItem()))
               {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null)
                  {
                     pos = newPlaylist.indexOf(current);
                     if (pos == -1)
                     {
                        pos = newPlaylist.indexOfUri(current.uri);
                     }
                  }
                  else
                  {
                     pos = -1;
                  }
               }
               if (newPlaylist.isValidIndex(pos))
               {
                  newPlaylist.setCurrentIndex(pos);
               }
            }
            
            // Note the playlist state from the service
            newPlaylist.playerState = audioService.getState();
         }
         
         // Switch the service list to the one we loaded
         audioService.setPlaylist(newPlaylist);
         // startIndex goes back to 0 after every playlist handover in this class.
         audioService.startIndex = 0;
      }
   }
   
   /**
    * Registered in onStart for the ringtone service's success and error broadcasts; both are
    * received without any action.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
         if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            // Nothing to do
         }
         else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action))
         {
            // Nothing to do
         }
      }
   };
   
   /**
    * Handles notifications that playlists have been loaded, saved, or expanded
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      /**
       * Receives Audio177930_PlaylistManager results. LOADED and EXPANDED both take the manager's
       * current playlist, apply the stored repeat and shuffle modes, sync it with the service, and
       * refresh the list and icons; LOADED also saves it and updates the controls. NOT_LOADED
       * starts an expansion, and an ERROR_EXPANDING error collapses the refresh action.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Get the action to see which intent we've received
         final String action = intent.getAction();
         
         if ("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // The service takes the loaded playlist if it has none or the same one
            boolean modifyService = (audioService != null) &&
                  ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
            
            // Store the expected repeat and shuffle modes in the new list
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The modes come from the preferences and replace whatever the loaded list carries.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loaded = Audio177930_PlaylistManager.getCurrentPlaylist();
            if (loaded != null)
            {
               // The loaded list replaces the local one. modifyService was decided against the old
               // list beforehand, so it tells whether the service had no playlist or was following
               // this screen.
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               
               // The freshly loaded list is written back through the manager.
               savePlaylist();
               
               if (modifyService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               
               // Update the music controls
               updateNowPlayingUi();
               
               // A paused track of this playlist starts the timer blinking, as the Paused
               // broadcast does.
               if ((audioService != null) && (isCurrentPlaylistPlaying() == true) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
               {
                  if (blinkTask != null)
                  {
                     blinkTask.start();
                  }
               }
            }
         }
         else if ("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // The playlist wasn't loaded, so expand it
            expandPlaylist();
         }
         else if ("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same handling as LOADED, without the save or the control update; expandPlaylist
            // already asked the manager to save after expanding.
            boolean modifyService = (audioService != null) &&
                  ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
            
            // Store the expected repeat and shuffle modes in the new list
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist expanded = Audio177930_PlaylistManager.getCurrentPlaylist();
            if (expanded != null)
            {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               
               // Update the UI with the new list
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
   
               if (modifyService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            
            // Collapses the refresh action whether or not an expanded list arrived.
            startRefreshAnimation();
         }
         else if ("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do
         }
         else if ("pro.holy.bible.king.james.Audio177930.PlaylistManager.broadcast.ERROR".equals(action))
         {
            final String statusName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               // valueOf throws for a name that is not a PlaylistStatus constant. Only
               // ERROR_EXPANDING has an effect.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     startRefreshAnimation();
                     break;
                     
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  default:
                     break;
               }
            }
         }
      }
   }
   
   /**
    * Receiver for cache changes
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }
   
   /**
    * Handles changes in the underlying audio service
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Reflects the service's broadcasts in the controls and the list, but only while the service
       * holds this playlist.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Get the action to see which intent we've received
         final String action = intent.getAction();
         
         // Ignore broadcasts unless the service plays our playlist
         if (isCurrentPlaylistPlaying() == false)
         {
            return;
         }
         if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
         {
            final String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
            intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            
            // Do different things for different player states
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            // valueOf throws for a state name that is not a PlaybackState constant, and for a null
            // name.
            switch (state)
            {
               // Preparing shows the service's now-playing text and the pause button, stops the
               // blink, and zeroes the seek bar and time.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  
                  updatePlayPauseButtons(true);
                  
                  // Ensure that the onscreen timer isn't blinking
                  startBlinking();
                  
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
                  
               // Playing repaints everything from the service, which includes scheduling
               // progressUpdater.
               case Playing:
                  updateNowPlayingUi();
                  updatePlayPauseButtons(true);
                  
                  // Ensure that the onscreen timer isn't blinking
                  startBlinking();
                  break;
                  
               // Paused shows the play button and starts the blink timer.
               case Paused:
                  updatePlayPauseButtons(false);
                  
                  // Ensure that the onscreen timer is set to blink
                  if (blinkTask != null)
                  {
                     blinkTask.start();
                  }
                  break;
                  
               // Stopped looks the seek bar up again because onStop may have nulled it. It zeroes
               // the bar and clears the title unless the title already reads no_track.
               case Stopped:
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  
                  // Ensure that the onscreen timer isn't blinking
                  startBlinking();
                  
                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
                  
               default:
                  break;
            }
            
            // Redraw the list items to show the new state
            RecyclerView.Adapter adapter = trackList.getAdapter();
            // The list redraws after every state broadcast so the rows show the new play state.
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position extra, default 0, moves the seek bar and the time text. Nothing happens
            // while seekBar is null.
            if (seekBar != null)
            {
               // Update the seekbar when the position changes
               int progress = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
               seekBar.setProgress(progress);
               setCurrentTimeText(TimeFormat.format(progress));
            }
         }
         else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
         {
            // Nothing to do
         }
         else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Get the most recent text from the service
            String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
            // An empty or missing now-playing text shows no_track.
            if ((text == null) || (text.length() == 0))
            {
               text = Audio177930.this.getString(R.string.no_track);
            }
            else if (audioService != null)
            {
               // If we're stopped, clear the text unless it already says "no track"
               if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                   (statusText != null) && !statusText.equals(getString(R.string.no_track)))
               {
                  // While the service is stopped, a new text blanks the title unless the current
                  // title reads no_track.
                  text = "";
               }
            }
            
            setTrackTitle(text);
         }
         else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
         {
            // Show an error message
            String text = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
            // An error message replaces the title; a missing message leaves the title as it is.
            if (text != null)
            {
               setTrackTitle(text);
            }
         }
      }
   }
   
   /**
    * Connects and disconnects from the AudioService
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      // Stores the service, sets audioServiceBound, repaints the controls and starts blinking for
      // a paused track of this playlist. It then reconciles the playlists, serves any pending
      // auto-play and refreshes the mode icons.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder is cast to ServiceBinder, which works only for a binder from this process.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         audioServiceBound = true;
         
         // Update the UI to reflect any now playing track
         updateNowPlayingUi();
         
         // Start blinking the timer text if need be
         if ((audioService != null) &&
             (isCurrentPlaylistPlaying() == true) &&
             (audioService.getState() == AudioService.PlaybackState.Paused))
         {
            if (blinkTask != null)
            {
               blinkTask.start();
            }
         }
         
         // Handle playlist
         if ((playlist != null) && (audioService != null))
         {
            // See if the service has a playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               // When the service holds the same playlist, the activity adopts the service's
               // instance and points the adapter at it. Index changes made by the service then
               // show up in the list without copying.
               if (playlist.isSamePlaylist(servicePlaylist) == true)
               {
                  // Share a single instance of the playlist with the service
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  
                  // If there is an adapter, set it to use the current playlist
                  PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // The service has no playlist, so give it ours
               audioService.setPlaylist(playlist);
               // An empty or missing service playlist receives this one. A different non-empty
               // playlist in the service is left as it is.
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            
            // autoPlayTrack from the launch intent takes priority over autoPlayPending; each is
            // cleared once served.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending == true)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         
         // Update the UI to show the current shuffle and repeat modes
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }
      
      // Only the flag is cleared; audioService keeps the last reference.
      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         audioServiceBound = false;
      }
   };
   
   /**
    * Connects and disconnects from the AudioCacheService
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheServiceBound = true;
         
         // switchTo selects the shared audio_cache.dat, and loadAndMerge adds this activity's
         // Audio177930_cache.dat, both before the sync starts, so the sync sees the merged
         // entries.
         cacheService.switchTo("audio_cache.dat");
         cacheService.loadAndMerge("Audio177930_cache.dat");
         // A new CacheSyncTask is made for each connection. Its activity field is set before
         // execute because doInBackground reads everything through it.
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio177930.this;
         cacheSyncTask.execute();
      }
      
      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // cacheService keeps its reference; pendingTask is dropped.
         cacheServiceBound = false;
         pendingTask = null;
      }
   };
   
   /**
    * True when a service is present and holds the same playlist as this screen, whether it is
    * playing, paused or stopped.
    */
   private boolean isCurrentPlaylistPlaying()
   {
      boolean same = ((audioService != null) &&
                      (playlist != null) &&
                      playlist.isSamePlaylist(audioService.getPlaylist()));
      return same;
   }
   
   /**
    * Sets the track title text
    * @param title The title to set it to
    */
   private void setTrackTitle(String title)
   {
      // statusText is updated even when the title view is missing, so the saved state and later
      // comparisons still see the text.
      statusText = title;
      
      // Lazy binding
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }
   
   /**
    * Sets the current time text
    * @param title The text to set it to
    */
   private void setCurrentTimeText(String title)
   {
      // Lazy binding
      if (currentTimeView == null)
      {
         // Bound lazily like the title view. onStop does not reset this one.
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      
      if (currentTimeView != null)
      {
         currentTimeView.setText(title);
      }
   }
   
   /**
    * Sets the total time text
    * @param title The text to set it to
    */
   private void setTotalTimeText(String title)
   {
      // Lazy binding
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      
      if (totalTimeView != null)
      {
         totalTimeView.setText(title);
      }
   }
   
   /**
    * Asks the PlaylistManager to expand the playlist from the resources
    */
   private void expandPlaylist()
   {
      // Starts an EXPAND in Audio177930_PlaylistManager. A fresh playlist carrying the key,
      // automatic load mode, stored modes and owner class goes into the manager's static slot
      // first. The intent then names the four resource arrays, the file, and save-after-expanding.
      // Finally the refresh action is expanded, or deferred until the menu exists.
      Intent intent = new Intent("pro.holy.bible.king.james.Audio177930.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio177930_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Audio177930/playlist_513723_552196_177930";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      
      // Set before startService, so the manager has the playlist by the time it handles the EXPAND
      // intent.
      Audio177930_PlaylistManager.setCurrentPlaylist(expander.build());
      
      // Get the parameters needed to fill the list
      intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio177930_track_files);
      intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio177930_track_titles);
      intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio177930_track_descriptions);
      intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio177930_track_types);
      intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                      "Audio177930_playlist.json");
      intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      
      startService(intent);
      
      stopRefreshAnimation();
   }
   
   /**
    * Handles initial layout and changes in the playlist
    */
   private void refreshList()
   {
      // Ensure the GUI list is initialized
      if (trackList == null)
      {
         return;
      }
      
      // Only create a list adapter the first time; afterwards hand it the playlist
      if (trackList.getAdapter() == null)
      {
         // The adapter is created once; later calls keep it and only swap in the playlist, so the
         // list is not rebuilt.
         RecyclerView.Adapter adapter = new PlaylistAdapter(Audio177930.this, this, Audio177930.this, playlist, R.layout.audio_list_row_audio177930);

         // Connect the list to the adapter
         trackList.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      
      // Scroll the playlist to the position the user last saw
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         final int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            // Scrolls back to the listIndex written by savePosition, or to row 0 if none was
            // saved.
            layoutManager.scrollToPosition(listIndex);
         }
      }
      
      // Handle a pending auto-play request
      if ((playlist != null) && (audioService != null))
      {
         // Auto-play runs only when both playlist and service are present; otherwise the request
         // waits for audioConnection. A requested track plays when the service is stopped, or
         // paused on another playlist, and autoPlayTrack is cleared either way.
         if (autoPlayTrack >= 0)
         {
            boolean sameAsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
            
            if ((audioService.isStopped() == true) ||
                  ((audioService.isPaused() == true) && (sameAsAudioService == false)))
            {
               // Start playing the requested track index
               playTrack(autoPlayTrack);
            }
            
            // Indicate that we have handled the autoplay
            autoPlayTrack = -1;
         }
         else
         {
            // With no pending request there is nothing left to handle.
            if (autoPlayPending == false)
            {
               return;
            }
            
            boolean sameAsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
            
            if ((audioService.isStopped() == true) ||
                  ((audioService.isPaused() == true) && (sameAsAudioService == false)))
            {
               playTrack(0);
            }
         }
         
         // Indicate that we have handled the autoplay
         autoPlayPending = false;
      }
   }
   
   /**
    * Handles playing the track at the indicated track index using the playlist entry
    * @param trackIndex The track index to play
    */
   private void playTrack(final int trackIndex)
   {
      // The local current index is set first; this happens even when no service is bound.
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }
      
      AudioItem selected = null;
      
      // The adapter's item only confirms that the index maps to a row. Without an adapter or an
      // item, the method stops after updating the index.
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      selected = (adapter != null ? adapter.getItem(trackIndex) : null);
      if (selected == null)
      {
         // We can't do anything without knowing which item was selected
         return;
      }
      
      if (audioService != null)
      {
         // Set the playlist and start the service
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         
         // Set the parameters for the intent
         Intent intent = new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
         // The play intent carries only the index; the playlist itself reached the service through
         // the setPlaylist call above.
         intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
         
         // Start the audio service playing
         startService(intent);
         
         // Dropping the title view makes updateNowPlayingUi fetch the now-playing text again,
         // because its title check treats a null view as stale.
         trackTitleView = null;

         // Bind to the audio service if need be
         if (audioServiceBound == false)
         {
            // If the binding is gone, the same play intent is used to bind again, and
            // audioConnection updates the UI when it connects.
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         // Update the user interface with the results of our change
         updateNowPlayingUi();
      }
   }
   
   /**
    * Updates the UI based on the state and position of the audio service
    */
   private void updateNowPlayingUi()
   {
      // Looks the seek bar up again on every call. With no service, or a service holding another
      // playlist, the controls are disabled and zeroed with the no_track title. Otherwise the
      // bar's range is the track duration, position and total time come from the service, and
      // progressUpdater is scheduled while playing.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if ((audioService == null) || (isCurrentPlaylistPlaying() == false))
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            
            // Ensure that the onscreen timer isn't blinking
            startBlinking();
            
            // Update list items
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack() == true)
            {
               seekBar.setMax(audioService.getDuration());
               // The title is refreshed from the service only when the view is unbound, no text
               // was set, or the text still reads no_track, so a title set by a later broadcast is
               // not overwritten.
               if ((trackTitleView == null) || (statusText == null) ||
                   statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               String currentTime = "0:00";
               int seekPosition = audioService.getPosition();
               // A position of -1 is treated as no position: the bar goes back to the start and
               // the time shows "0:00".
               if (seekPosition != -1)
               {
                  seekBar.setProgress(seekPosition);
                  currentTime = TimeFormat.format(seekPosition);
               }
               else
               {
                  // Reset the seek bar position to the very beginning
                  seekBar.setProgress(0);
               }
               setCurrentTimeText(currentTime);
               int total = audioService.getDuration();
               // A duration of -1 shows "0:00".
               setTotalTimeText(total != -1 ? TimeFormat.format(total) : "0:00");
               
               // Keep the progress updated while playing
               if (audioService.isPlaying() == true)
               {
                  // Each call made while playing posts another progressUpdater run after 1000 ms,
                  // and each run reposts itself.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               // If the audio service has no track, reset the seek bar position
               seekBar.setProgress(0);
            }
            
            // Handle track changes with a seek bar listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               // Only user drags seek the service, and only while it holds this playlist; the time
               // text follows the drag either way.
               @Override
               public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
               {
                  // Handle change in track seek position if due to user control
                  if (fromUser && (audioService != null))
                  {
                     if (isCurrentPlaylistPlaying() == true)
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormat.format(progress));
                  }
               }
               
               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }
               
               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });
            
            // Ensure the play/pause buttons are present and set correctly
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }
      
   // Task to update the progress while the user listens
   private Runnable progressUpdater = new Runnable()
   {
      // Ticks once a second: it copies the service position to the seek bar and time text, then
      // reposts itself while the service is playing. It stops when the service reference or
      // seekBar is null, or when playback ends.
      @Override
      public void run()
      {
         if (audioService == null)
         {
            return;
         }
         if (seekBar != null)
         {
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1)
            {
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormat.format(seekPosition));
            }
            else
            {
               // -1 goes to setProgress, which clamps it to the bar's minimum of 0, and the time
               // shows "0:00".
               seekBar.setProgress(seekPosition);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() == true)
            {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };
   
   /**
    * @return internal app shared preferences interface
    */
   private SharedPreferences getPrefs()
   {
      // Private preferences file holding the shuffle and repeat keys. It is separate from the
      // getPreferences file used by savePosition.
      SharedPreferences prefs = this.getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
      return prefs;
   }
   
   // Handles configuring the color theme of the user interface
   private void applyColorTheme(int color)
   {
      // If no color is set, derive it from the toolbar theme
      if (color == -1)
      {
         // With -1 and no toolbar theme attribute, primaryColor keeps its previous value.
         int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeResId != 0)
         {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            primaryColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
         }
      }
      else
      {
         primaryColor = color;
      }
      
      // Set the secondary color (it defaults to primaryColor)
      secondaryColor = primaryColor;
      // The secondary color starts as primaryColor. When a toolbar theme exists, it is derived
      // from that theme, with primaryColor passed as the second argument.
      int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0)
      {
         Context toolbarThemeAttrValue = ThemeUtils.getThemedContext(this, toolbarThemeResId);
         secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarThemeAttrValue, primaryColor);
      }
      
      // Handle play button tint
      ImageView play = (ImageView) findViewById(R.id.play);
      // Play, pause, previous and next get primaryColor as a tint, and the title and both time
      // texts get it as text color. Shuffle and repeat get secondaryColor until updateShuffleIcon
      // or updateRepeatIcon sets an active tint.
      if (play != null)
      {
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Handle pause button tint
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null)
      {
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Handle title text color tint
      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null)
      {
         title.setTextColor(primaryColor);
      }
      
      // Set the current time text color
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null)
      {
         currentTime.setTextColor(primaryColor);
      }
      
      // Set the media control button colors
      ImageView prevTrack = (ImageView) findViewById(R.id.prev);
      if (prevTrack != null)
      {
         prevTrack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextTrack = (ImageView) findViewById(R.id.next);
      if (nextTrack != null)
      {
         nextTrack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Set the shuffle and repeat controls to the secondary color
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Set the total time text color
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null)
      {
         totalTime.setTextColor(primaryColor);
      }
   }
   
   /**
    * Stops the timer text blinking and shows the current time
    */
   private void startBlinking()
   {
      // Stops the blink timer and forces the time text visible. It needs currentTimeView bound, so
      // it does nothing before setCurrentTimeText has run once.
      if ((blinkTask != null) && (currentTimeView != null))
      {
         blinkTask.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * Reconciles each playlist row's cache entry with the file system and the service on a worker
    * thread, and redraws the list if anything changed. It reads the activity's fields directly.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Object>
   {
      Audio177930 activity;
      
      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         
         // Match the cache items to the playlist items
         if ((currentPlaylist != null) && (activity.cacheService != null))
         {
            // Queued downloads resume only when NetworkUtils.isWifiConnected returns true.
            boolean mayDownload = NetworkUtils.isWifiConnected();
            
            if (activity.audioService != null)
            {
               // Outside the service's playlist, rows are compared with AudioItem.empty() rather
               // than with the service's current item.
               boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               
               // Get the current service item for comparing with the list items
               AudioItem serviceItem = (isCurrentPlaylist ?
                                        activity.audioService.getCurrentItem() :
                                        AudioItem.empty());
               
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; (i < count) && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                  {
                     continue;
                  }
                  
                  String itemUrl = item.uri;
                  
                  // Check if service item matches track item
                  boolean sameAsServiceItem = item.isSameAs(serviceItem);
                  
                  if (activity.cacheService.hasEntry(itemUrl))
                  {
                     CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                     // When the downloaded flag is set but the file is missing, the flag is
                     // cleared and the run counts as changed.
                     if (cacheItem.downloaded == true)
                     {
                        // An entry stays marked downloaded only when the cache service resolves
                        // its path to an existing file.
                        if (!activity.cachedFileExists(itemUrl))
                        {
                           // The file is gone, so mark it as not downloaded
                           activity.cacheService.setItemDownloaded(itemUrl, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // When the flag is not set but the state is DOWNLOADED, an existing file
                        // gets the flag and a missing one resets the state to NONE. Either way the
                        // run counts as changed.
                        if (activity.cachedFileExists(itemUrl))
                        {
                           // Sync the file object to the downloaded flag
                           activity.cacheService.setItemDownloaded(itemUrl, true);
                        }
                        else
                        {
                           activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                     
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // When downloads may run, a QUEUED entry for a cacheable, non-live item is
                     // handed back to downloadFile.
                     if ((mayDownload == true) &&
                         (cacheState == CacheItem.CacheState.QUEUED))
                     {
                        // Resume queued downloads
                        if (item.isCacheable() && !item.type.isLive())
                        {
                           activity.cacheService.downloadFile(item.uri);
                        }
                     }
                     else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                              (cacheState == CacheItem.CacheState.STREAMING))
                     {
                        // Make sure that any cache item marked "in-play" isn't.
                        if ((isCurrentPlaylist == false) ||
                            (sameAsServiceItem == false))
                        {
                           // A PLAYING or STREAMING entry that is not the service's current item
                           // in this playlist is set to STOPPED.
                           activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }
                  
                  // Update the current track item, if there is one
                  if (isCurrentPlaylist && sameAsServiceItem)
                  {
                     // The service's current item gets STREAMING or PLAYING while playing and
                     // PAUSED while paused. In any other state it is skipped and does not count as
                     // a change.
                     if (activity.audioService.isPlaying())
                     {
                        activity.cacheService.setItemStatus(itemUrl,
                              (activity.audioService.isStreaming() ?
                               CacheItem.CacheState.STREAMING :
                               CacheItem.CacheState.PLAYING));
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                     }
                     else
                     {
                        continue;
                     }
                     changed = true;
                  }
               }
            }
            else
            {
               // Without a service only the downloaded flag is reconciled. A flagged entry whose
               // file is missing loses the flag, and a DOWNLOADED entry gets the flag or drops to
               // NONE. Play states and queued downloads are not touched.
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; (i < count) && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                  {
                     continue;
                  }
                  String itemUrl = item.uri;
                  if (activity.cacheService.hasEntry(itemUrl))
                  {
                     CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                     if (cacheItem.downloaded == true)
                     {
                        if (activity.cachedFileExists(itemUrl))
                        {
                           continue;
                        }
                        // The file is gone, so mark it as not downloaded
                        activity.cacheService.setItemDownloaded(itemUrl, false);
                     }
                     else
                     {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                        {
                           continue;
                        }
                        if (activity.cachedFileExists(itemUrl))
                        {
                           // Sync the file object to the downloaded flag
                           activity.cacheService.setItemDownloaded(itemUrl, true);
                        }
                        else
                        {
                           activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                        }
                     }
                     changed = true;
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.cacheService;
         }
         
         // The flag reaches onPostExecute boxed.
         return new Boolean(changed);
      }
      
      @Override
      protected final void onCancelled()
      {
      }
      
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean) result;
         // Redraws only when the run was not cancelled, changed something, and the list still
         // exists.
         if (!isCancelled() && changed && (activity.trackList != null))
         {
            // Redraw the list
            RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
