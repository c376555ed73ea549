/*
 * Shows a playlist screen with play, pause, seek, shuffle and repeat controls over a RecyclerView
 * of tracks. Playback runs through a bound AudioService and download state through a bound
 * AudioCacheService. onCreate either builds the Playlist directly from resource arrays or asks
 * Audio179636_PlaylistManager to load or expand it. Those results come back as local broadcasts
 * that PlaylistManagerReceiver installs into the activity, the audio service and the adapter.
 * onStart binds both services and registers the three receivers, and onStop saves, unbinds and
 * unregisters, so service references and receivers are only live between those two calls. Shuffle
 * and repeat modes are stored in shared preferences and copied into both the activity's playlist
 * and the service's playlist whenever they change.
 */
package pro.holy.bible.king.james;

import android.Manifest;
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
import android.content.res.AssetManager;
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
 * Acts as its own click listener for every transport button and as both listener interfaces of
 * PlaylistAdapter, so row taps and row context menus land in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio179636 extends AndromoActivity
                         implements View.OnClickListener,
                         PlaylistAdapter.ContextMenuListener,
                         PlaylistAdapter.ItemClickListener {

  //---------------------------------------------------------------------
  // MEMBERS
  //
  private static boolean firstLaunch = true;

  /**
   * Static, so every instance of this activity shares one helper; shouldShowAds asks it with the
   * key "none".
   */
  private static AdHelper adHelper = new AdHelper();

  // Background color of the music controls.
  private int controlsColor;

  /**
   * Kept as a field so saveListPosition can read the first fully visible row and refreshAdapter
   * can scroll back to the stored index.
   */
  protected LinearLayoutManager layoutManager;

  protected RecyclerView recyclerView;

  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainedInstance;

  //---------------------------------------------------------------------
  // PLAYBACK CONTROL UI
  //
  private ImageButton pauseButton;

  private ImageButton playButton;

  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView totalTimeView;

  private TextView trackTitleView;

  /**
   * Last text passed to setTrackTitleText. It is saved under "StatusText" and restored in
   * onCreate, and other code compares it with the no_track string to decide whether to overwrite
   * the title.
   */
  private String statusText;

  //---------------------------------------------------------------------
  // PLAYLIST
  //
  private Playlist playlist;

  /**
   * Track index requested through the "AutoPlayTrack" intent extra on a fresh start; -1 means
   * none. It is consumed once, either by the player connection callback or by refreshAdapter, and
   * then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * True when the track resources describe a playlist that the manager service must load or
   * expand, rather than one built locally. It gates saving in onStop and is persisted under
   * "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;

  //---------------------------------------------------------------------
  // AUDIO SERVICE
  //
  private boolean serviceBound = false;

  /**
   * Set as soon as bindService is called and cleared in onStop, so a second onStart or playTrack
   * does not bind again before onServiceConnected has set serviceBound.
   */
  private boolean bindRequested = false;

  private AudioService audioService;

  /**
   * Stays -1 unless other code changes it; it is passed to DisplayNames.getName to build fallback
   * share text.
   */
  int lastTrackIndex = -1;

  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;

  //---------------------------------------------------------------------
  // AUDIO CACHE SERVICE
  //
  private AudioCacheService cacheService;

  private boolean cacheBound;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheRequest pendingCacheRequest;

  /**
   * Created lazily by showToast and reused, so rapid mode changes replace the visible message
   * instead of stacking toasts.
   */
  private Toast toast = null;

  //---------------------------------------------------------------------
  // DIALOG VARIABLES
  //
  View trackInfoDialogView;

  boolean showingTrackInfo;

  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Uri of the last live stream whose metadata fetch failed, saved under "LastBad7Html".
   * isNewBadHtml compares against it, so onPrepareDialog does not fetch again for that same uri;
   * it shows the dialog with empty metadata instead.
   */
  volatile String lastBadHtml;

  /**
   * Scroll offset of the description scroll view. onSaveInstanceState captures it, onPrepareDialog
   * restores it, and showTrackInfo resets it to 0 for a fresh dialog.
   */
  int trackInfoScrollY;

  /**
   * Item whose metadata is being fetched. The context menu sets it before showDialog(3), and
   * onPrepareDialog(3) reads it to start the task. It is saved as a parcelable, and a restored
   * non-null value makes onCreate request the playlist with a zero max age.
   */
  AudioItem pendingGetTrackInfoItem;

  /**
   * Running metadata task; it is cancelled by the progress dialog's cancel listener and by
   * onDestroy.
   */
  TrackInfoTask pendingGetTrackInfoTask;

  //---------------------------------------------------------------------
  // BROADCAST HELPER
  //
  private LocalBroadcastManager localBroadcourMan;

  //---------------------------------------------------------------------
  // BROADCAST RECEIVERS
  //
  private AudioServiceReceiver audioServiceReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;

  //---------------------------------------------------------------------
  // ACCENT COLOR
  //
  // The tint color begins with the accent color and is then blended
  // with the toolbar theme color.
  //
  private int accentColor = 0xDFFFFFFF;

  /**
   * Starts equal to accentColor; applyThemeColors replaces it with the toolbar theme's secondary
   * text color when a toolbar theme is set. Inactive shuffle and repeat icons are tinted with it.
   */
  private int tintColor = 0xDFFFFFFF;

  /**
   * All five flags start true, and the context menu code checks them both when building the menu
   * and when handling a selection.
   */
  private boolean ringtoneAllowed = true;

  private boolean notificationAllowed = true;

  private boolean alarmAllowed = true;

  private boolean shareAllowed = true;

  private boolean shareInMenuAllowed = true;

  /**
   * Decides whether the refresh item survives in the options menu. It is saved under
   * "NeedRefreshAction" and set from playlistExpandable in onCreate.
   */
  private boolean allowShareAction;

  //---------------------------------------------------------------------
  // REQUEST PERMISSIONS
  //
  private int pendingPermissionType = -1;

  /**
   * The ringtone request type (1 ringtone, 2 notification, 3 alarm) and track index, kept across
   * the write-settings screen and the runtime permission dialog. Both are -1 when no request is
   * pending and are reset after each outcome.
   */
  private int pendingPermissionTrack = -1;

  //---------------------------------------------------------------------
  // CACHE SYNC TASK
  //
  private CacheSyncTask cacheSyncTask;

  //---------------------------------------------------------------------
  // REFRESH ACTION ITEM
  //
  private MenuItem getTextToRefreshItem;

  /**
   * Set to false in onCreate. When true, the connection callback or refreshAdapter plays track 0.
   */
  private boolean autoPlayStartAudio;

  /**
   * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
   * start the spinner once the refresh item is available. It is persisted across recreation.
   */
  private boolean startProgressWhenActionReady;

  /**
   * Visibility to apply on the next blink tick; the runnable flips it after each use.
   */
  private boolean blinkVisible = false;

  private final Handler handler = new Handler();

  /**
   * Captured once in onCreate from the default display.
   */
  private int displayRotation = -1;

  /**
   * Each tick applies blinkVisible to the current-time label and then inverts the flag, so
   * successive ticks alternate visible and invisible. For example, starting from false, the first
   * tick hides the label and the second shows it.
   */
  private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
    @Override public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  //---------------------------------------------------------------------
  // APP LAUNCH
  //
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Every receiver registration in onStart and every unregistration in onStop goes through this
    // local manager, so only broadcasts sent inside the app process reach them.
    localBroadcourMan = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio179636_activity_title);

    boolean persistedTrackInfoShown = false;
    //---------------------------------------------------------------------
    // Find views.
    //
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The controls layout is inflated into the stub. With ViewStub.NO_ID the inflated root keeps
    // the id from its own layout instead of taking one from the stub, and the stub is hidden if
    // inflation yields nothing.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Fields are null on a new instance; updatePlayPauseButtons uses the same lazy lookup, so
    // either path may be the first to find the button.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    // The prev, next, shuffle and repeat buttons are looked up once and only given this activity
    // as listener; onClick tells them apart by view id.
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The recycler view is required by the layout: it is dereferenced immediately, and many later
    // methods call recyclerView.getAdapter() without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    //---------------------------------------------------------------------
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Restores the dialog and status state written by onSaveInstanceState under the same keys. A
    // non-null saved pending item sets persistedTrackInfoShown, which later forces the playlist to
    // reload with a zero max age.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(
        "ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString(
        "LastBad7Html");

      pendingGetTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(
        "GettingTrackInfo");
      if (pendingGetTrackInfoItem != null) {
        persistedTrackInfoShown = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString(
        "TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString(
        "TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The saved status text is shown right away, before any service connection has updated the
      // title.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }

      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      allowShareAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Intent extras are read only on a fresh start, so a rotation does not request the same
    // autoplay track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayStartAudio = false;

    // If the manager is not already loading, this branch either asks the manager service to load
    // the playlist or builds it locally. If it is loading, the playlist arrives later through
    // PlaylistManagerReceiver.
    if (!Audio179636_PlaylistManager.isLoading(this)) {
      // The playlist is not loading, so find out if the playlist is
      // expandable.
      playlistExpandable = Playlist.isExpandable(
        this,
        R.array.Audio179636_track_types,
        R.array.Audio179636_track_files);
      if (playlistExpandable) {
        allowShareAction = true;

        // One day: 24 × 3600 × 1000 = 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra. It
        // becomes 0 when a track info dialog was showing or pending before recreation.
        long maxAgeMillisecs = 24 * 3600 * 1000;

        if (showingTrackInfo || persistedTrackInfoShown) {
          maxAgeMillisecs = 0;
        }

        Intent service = new Intent(
          "pro.holy.bible.king.james.Audio179636.PlaylistManager.action.LOAD",
          null,
          this,
          Audio179636_PlaylistManager.class);

        service.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio179636_playlist.json");

        service.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        // The load result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The
        // receiver for those is only registered in onStart, which runs after this call.
        startService(service);
      }
      else {
        // Build the playlist from the track resources.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same key is used by expandPlaylist, so both paths build playlists under one
        // identity.
        builder.key = "Audio179636/playlist_513723_552196_179636";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
          this,
          R.array.Audio179636_track_files,
          R.array.Audio179636_track_titles,
          R.array.Audio179636_track_descriptions,
          R.array.Audio179636_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Modes come from shared preferences so the locally built list matches what the shuffle
        // and repeat icons show.
        resourceBuilder.shuffleMode = getSavedShuffleMode();
        resourceBuilder.repeatMode = getSavedRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();

        playlist = resourceBuilder.build();

        // Creates the adapter on first use and applies any pending autoplay request if the audio
        // service is already bound.
        refreshAdapter();
      }
    }
    else {
      // While a load is in flight, only a fresh start recomputes expandability; after recreation
      // the values restored from the bundle are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio179636_track_types,
          R.array.Audio179636_track_files);
        allowShareAction = playlistExpandable;
      }

      if (Audio179636_PlaylistManager.isExpanding(this)) {
        // Starts the spinner when an expansion is already running. If the refresh menu item does
        // not exist yet, startRefreshSpinner records the request for onCreateOptionsMenu to
        // replay.
        startRefreshSpinner();
      }
    }

    // Hardware volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.load();

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Passing -1 makes applyThemeColors derive the accent color from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  public String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitle() {
    return getString(R.string.Audio179636_activity_title);
  }

  @Override
  protected String getActivityType() {
    return "Audio";
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    // Unknown ids fall through every branch below without doing anything.
    if (v == null) {
      return;
    }

    int id = v.getId();
    if (id == R.id.play) {
      //---------------------------------------------------------------------
      // PLAY BUTTON
      //
      if (audioService != null) {
        // First set the playlist (adopt it) then start play back.
        audioService.setPlaylist(playlist);
        // The service adopts this activity's playlist first, so the PLAY intent's track index
        // refers to that list. The index is the playlist's current index, or 0 when there is no
        // playlist.
        audioService.startIndex = 0;

        Intent service = new Intent(
          audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());

        service.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
        service.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
        startService(service);

        getLogEventName();
        getString(R.string.Audio179636_activity_title);
        Analytics.logEvent(
          getActivityType(),
          "Play",
          "Audio179636");
      }
    }
    else if (id == R.id.pause) {
      //---------------------------------------------------------------------
      // PAUSE BUTTON
      //
      if (audioService != null) {
        // Pause and stop act only through the service; without a bound service the click does
        // nothing.
        Intent service = new Intent(
          audioService.getPauseAction(),
          null,
          this,
          audioService.getClass());
        startService(service);
      }
    }
    else if (id == R.id.stop) {
      //---------------------------------------------------------------------
      // STOP BUTTON
      //
      if (audioService != null) {
        Intent service = new Intent(
          audioService.getStopAction(),
          null,
          this,
          audioService.getClass());
        startService(service);
      }
    }
    else if (id == R.id.prev) {
      //---------------------------------------------------------------------
      // PREVIOUS TRACK BUTTON
      //
      if (isCurrentPlaylistPlaying()) {
        // When the service holds this same playlist, stepping is delegated to it. Otherwise only
        // the local cursor moves, and the adapter is redrawn to highlight the new current row.
        Intent service = new Intent(
          audioService.getPreviousAction(),
          null,
          this,
          audioService.getClass());
        startService(service);
      }
      else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(
            this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next) {
      //---------------------------------------------------------------------
      // NEXT TRACK BUTTON
      //
      if (isCurrentPlaylistPlaying()) {
        // Mirrors the previous-track branch, except that the local fallback advances with
        // AdvanceReason.MANUAL.
        Intent service = new Intent(
          audioService.getNextAction(),
          null,
          this,
          audioService.getClass());
        startService(service);
      }
      else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(
            this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle) {
      //---------------------------------------------------------------------
      // SHUFFLE MODE BUTTON
      //
      if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        // Was off, so turn it on.
        setShuffleMode(
          Playlist.ShuffleMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on));
      }
      else {
        // Any saved mode other than SEQUENTIAL counts as on, so this branch turns shuffle off and
        // shows the matching toast.
        setShuffleMode(
          Playlist.ShuffleMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      //---------------------------------------------------------------------
      // REPEAT MODE
      //
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
      // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; each step saves the new mode and shows its
      // toast through setRepeatMode.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  @Override
  protected void applyColors(int button, int text) {
    // A button color of -1 means none was supplied, so the cached controls color and background
    // are left unchanged; the text color is always forwarded, with -1 meaning derive it from the
    // theme.
    if (button != -1) {
      // Cache the controls color in a member variable.
      controlsColor = button;

      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsColor);
      }
    }
    applyThemeColors(text);
  }

  @Override
  protected boolean shouldShowAds() {
    // The ad decision is delegated to the shared static AdHelper.
    return adHelper.isEnabled(this, "none");
  }

  @Override
  protected void setContentLayout() {
    // Layout for this screen; it must contain the recycler, music_controls stub, seekbar, time and
    // button ids that onCreate and the update helpers look up.
    setContentView(R.layout.audio_main);
  }

  @Override
  public void loadAds() {
    super.loadAds();

    findViewById(R.id.contentAdLayout);
    AdManager.load();
  }

  //---------------------------------------------------------------------
  // PLAYLIST CONTROLS
  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
    // playback of that row and logs a Play event.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getLogEventName();
    getString(R.string.Audio179636_activity_title);
    Analytics.logEvent(
      getActivityType(),
      "Play",
      "Audio179636");
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each menu item carries the row position as its item id and the action as its group id;
    // onContextItemSelected decodes both. Invalid positions produce an empty menu.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Group 6: track info
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        // A null item still gets a header and the ringtone, notification, alarm and share entries,
        // but not track info.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Groups 1 to 4: ringtone, notification sound, alarm sound, share
      if (ringtoneAllowed && isNotGsmPhone()) {
        // The ringtone entry appears only when isNotGsmPhone is true, meaning there is no
        // telephony service or the reported phone type is not PHONE_TYPE_NONE.
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the track position set in onCreateItemContextMenu; -1 marks items that did
    // not come from that menu.
    int position = item.getItemId();
    if (position == -1) {
      // Let the standard menu handlers work.
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    switch (groupId) {
      // Groups 1 to 3 share one flow. If system settings are writable, the storage permission is
      // requested next; otherwise the user is first sent to the write-settings screen. For
      // example, group 2 on row 5 with settings not writable calls
      // requestWriteSettingsPermission(2, 5), and onActivityResult(50) later continues with
      // requestRingtonePermission(2, 5).
      case 1: // Ringtone
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, position);
          }
          else {
            requestWriteSettingsPermission(1, position);
          }
          return true;
        }
        break;

      case 2: // Notification sound
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, position);
          }
          else {
            requestWriteSettingsPermission(2, position);
          }
          return true;
        }
        break;

      case 3: // Alarm sound
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, position);
          }
          else {
            requestWriteSettingsPermission(3, position);
          }
          return true;
        }
        break;

      case 6: // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLive();

            // The pending item must be set before showDialog(3), because onPrepareDialog for id 3
            // reads it to start the metadata fetch.
            pendingGetTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;

      case 4: // Share
        if (shareAllowed) {
          Intent sendIntent = null;
          String text;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // The share text comes from buildTrackLabel; the DisplayNames fallback applies only
              // if that label is empty.
              text = buildTrackLabel(audioItem);
              if (text.length() == 0) {
                text = getString(
                  R.string.listening_to,
                  DisplayNames.getName(this, lastTrackIndex));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
            return true;
          }
        }
        break;

      case 11: // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
            // Two request codes are drawn, one for the autoplay PendingIntent and one for the
            // playlist load PendingIntent, so each gets its own code.
            int nextRequestCode = RequestCodes.next();
            Playlist p = playlist;
            String trackTitle = audioItem.title;
            Intent downloadIntent = null;
            Intent pl = null;
            PendingIntent pendingAutoplay;

            // Start the audio service with the track once it is downloaded.
            downloadIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
            downloadIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
            downloadIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            if (p != null) {
              downloadIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", p.id);
            }
            downloadIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio179636_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              downloadIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", trackTitle);
            }
            pl = Audio179636_PlaylistManager.createLoadIntent(this, "Audio179636_playlist.json");
            PendingIntent pendingLoad = PendingIntent.getService(this, RequestCodes.next(), pl, 0);
            downloadIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
            pendingAutoplay = PendingIntent.getService(this, nextRequestCode, downloadIntent, 0);
            if (pendingAutoplay != null) {
              // A bound cache service is called directly; otherwise the cache service is started
              // with a DOWNLOAD intent that carries the same uri and autoplay PendingIntent as
              // extras.
              if (cacheService != null) {
                cacheService.download(
                  audioItem.uri,
                  false,
                  true,
                  pendingAutoplay);
              }
              else {
                Intent serviceIntent = new Intent(
                  "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
                serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingAutoplay);
                startService(serviceIntent);
              }
            }
            else {
              // A null PendingIntent aborts with a toast, so no download is queued.
              Toast.makeText(
                this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
              return true;
            }
            getLogEventName();
            getString(R.string.Audio179636_activity_title);
            Analytics.logEvent(
              getActivityType(),
              "Play",
              "Audio179636");
            return true;
          }
        }
        break;

      case 12: // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Only cacheable, non-live items can be downloaded; anything else falls to the trailing
          // return true without any action.
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.uri);
            }
            else {
              Intent serviceIntent = new Intent(
                "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class);
              serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
              serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
              startService(serviceIntent);
            }
            return true;
          }
        }
        break;

      case 13: { // Cancel download
        // Cancelling needs a bound cache service; there is no intent fallback as there is for
        // download and delete.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      }
      case 14: // Play episode
      case 15: // Quick play
        // Groups 14 and 15 behave identically.
        playTrack(position);
        getLogEventName();
        getString(R.string.Audio179636_activity_title);
        Analytics.logEvent(
          getActivityType(),
          "Play",
          "Audio179636");
        return true;

      case 16: { // Pause
        // Pause, stop and restart act only on the row that is the service's current track of this
        // same playlist; other rows fall through.
        if (audioService != null && playlist != null) {
          boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position));
          if (isCurrentTrack) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent service = new Intent(
              audioService.getPauseAction(),
              null,
              this,
              audioService.getClass());
            startService(service);
            return true;
          }
        }
        break;
      }
      case 17: { // Stop
        if (audioService != null && playlist != null) {
          boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position));
          if (isCurrentTrack) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent service = new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
            startService(service);
            return true;
          }
        }
        break;
      }
      case 18: { // Start from the beginning
        boolean deleted = false;
        if (audioService != null && playlist != null) {
          boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position));
          if (isCurrentTrack) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // For the current track, playback seeks to 0 and stored progress is reset. For another
            // row, only the stored progress is reset, and only when the cache service is bound.
            // The adapter is then redrawn so the row's progress display updates.
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(
                playlist.getUri(position),
                0);
            }
            deleted = true;
          }
          else if (cacheService != null) {
            cacheService.setItemProgress(
              playlist.getUri(position),
              0);
            deleted = true;
          }
          if (deleted) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      }
      case 19: // Delete episode
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService != null) {
              // Deletion goes to the bound cache service when present, otherwise through a DELETE
              // intent with the uri.
              cacheService.deleteFile(audioItem.uri);
              return true;
            }
            else {
              Intent serviceIntent = new Intent(
                "pro.holy.bible.king.james.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
              serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
              startService(serviceIntent);
              return true;
            }
          }
        }
        break;

      default:
        // The context menu handling is not implemented for this item,
        // so let the base class handle the event.
        return super.onContextItemSelected(item);
    }

    // Every group that breaks out of the switch also ends here, so the event counts as handled
    // even when nothing was done.
    return true;
  }

  /**
   * Builds "title (album, artist, year)" and leaves out empty parts and the parentheses when all
   * three are empty, then appends the uri for shareable items. For example, title "Genesis 1",
   * album "Book", no artist, year "1611" gives "Genesis 1 (Book, 1611)". With no title, the uri
   * alone is used. The result is formatted into the listening_to string.
   */
  private String buildTrackLabel(AudioItem item) {
    String result = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        result = item.title;
        if (hasAlbum || hasArtist || hasYear) {
          result += " (";
          if (hasAlbum) {
            result += album;

            if (hasArtist) {
              result += (", " + artist);
            }
            if (hasYear) {
              result += (", " + year);
            }
          }
          else if (hasArtist) {
            result += artist;

            if (hasYear) {
              result += (", " + year);
            }
          }
          else if (hasYear) {
            result += year;
          }
          result += ")";
        }
        if (item.isShareable()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0) {
        result = item.uri;
      }
    }
    return getString(R.string.listening_to, result);
  }

  //---------------------------------------------------------------------
  // DIALOGS
  //
  private void showConfirmDialog(
    String message,
    DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener) {

    // The same listener handles both buttons, so callers switch on the button id; dismissing the
    // dialog goes to the cancel listener instead.
    new AlertDialog
      .Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.yes, listener)
      .setNegativeButton(android.R.string.no, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Id 2 is the track info dialog and id 3 is the indeterminate progress dialog shown while
   * metadata is fetched; other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoDialogView)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Clearing this flag stops onSaveInstanceState from recording the dialog as open.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      }

      case 3: {
        // Progress while the track info is fetched
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog interrupts the fetch and clears both pending fields,
            // so a later save does not restore a half-done request. removeDialog ensures the next
            // showDialog(3) builds a fresh dialog.
            if (pendingGetTrackInfoTask != null) {
              pendingGetTrackInfoTask.cancel(true);
              pendingGetTrackInfoTask = null;
              pendingGetTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Each metadata field toggles a heading, a divider line and a text view together. An empty or
    // null value hides all three, and only the title falls back to placeholder text.
    if (id == 2) {
      if (showingTrackInfo && trackInfoDialogView != null) {
        TextView textView = (TextView)trackInfoDialogView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle: getString(R.string.track_has_no_title));
        }

        View divider = trackInfoDialogView.findViewById(R.id.artist_heading);
        View line = trackInfoDialogView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoDialogView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        divider = trackInfoDialogView.findViewById(R.id.album_heading);
        line = trackInfoDialogView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoDialogView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        divider = trackInfoDialogView.findViewById(R.id.year_heading);
        line = trackInfoDialogView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoDialogView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        divider = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
        line = trackInfoDialogView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoDialogView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        divider = trackInfoDialogView.findViewById(R.id.description_heading);
        line = trackInfoDialogView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoDialogView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog has laid out its content; before
            // layout, scrollTo has no room to scroll into.
            final ScrollView scrollView = (ScrollView)trackInfoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }

    else if (id == 3) {
      // Preparing id 3 starts the fetch. The success paths end in showTrackInfo or the track info
      // listener, and the failure paths remove this dialog and clear the pending fields.
      final AudioItem item = pendingGetTrackInfoItem;
      if (item != null) {
        // Live items use StreamInfoTask and record failures in lastBadHtml. Other items use
        // TrackInfoTask.
        if (item.type.isLive()) {
          // A live stream is queried only if its uri differs from the last failed one; otherwise
          // the info dialog opens at once with empty stream metadata.
          if (isNewBadHtml(item.uri)) {
            pendingGetTrackInfoItem = item;
            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
              @Override
              public void onResult(StreamMetadata result) {
                // StreamMetadata.empty() is compared by reference as the failure sentinel. Any
                // other result is shown, and success clears lastBadHtml.
                if (result != StreamMetadata.empty()) onResponse(item.uri, result);
                onPostExecute(result != StreamMetadata.empty());
              }

              public void onPreExecute() {
              }

              public void onResponse(String url, Object result) {
                showTrackInfo(item, (StreamMetadata)result);
              }

              public void onPostExecute(boolean success) {
                if (!success) {
                  removeDialog(3);
                  pendingGetTrackInfoTask = null;
                  pendingGetTrackInfoItem = null;
                  // Remembering the failing uri makes the next request for this stream skip the
                  // network and show the basic dialog.
                  lastBadHtml = item.uri;
                }
                else {
                  lastBadHtml = null;
                }
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            pendingGetTrackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }

        pendingGetTrackInfoItem = item;
        TrackInfoListener listener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(TrackMetadata result) {
            if (result != null) onResponse(item.uri, result);
            onPostExecute(result != null);
          }

          public void onPreExecute() {
          }

          public void onResponse(String url, Object result) {
            // Successful track metadata is handed to Audio179636TrackInfoListener; on success this
            // listener does not remove dialog 3 itself.
            new Audio179636TrackInfoListener(Audio179636.this, item).onTrackInfo((TrackMetadata)result);
          }

          public void onPostExecute(boolean success) {
            if (!success) {
              removeDialog(3);
              pendingGetTrackInfoTask = null;
              pendingGetTrackInfoItem = null;
            }
          }
        };

        // Asset tracks are opened through the AssetManager relative to the playlist folder; for
        // example, folder "audio" and uri "a.mp3" open "audio/a.mp3". The task then reads from the
        // file descriptor.
        if (item.isAsset()) {
          TrackInfoTask task = new TrackInfoTask(listener);
          pendingGetTrackInfoTask = task;
          try {
            AssetManager am = getAssets();
            String url = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              url = folder + "/" + url;
            }
            AssetFileDescriptor afd = am.openFd(url);
            task.execute(new AssetFileDescriptor[]{afd});
            return;
          }
          catch (IOException e) {
            // An asset that cannot be opened clears the pending state and posts a file-not-found
            // toast.
            e.printStackTrace();
            pendingGetTrackInfoTask = null;
            pendingGetTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(
                    Audio179636.this,
                    getString(R.string.file_not_found, item.uri),
                    Toast.LENGTH_LONG).show();
                }
              });
            }
            return;
          }
        }

        // Non-asset, non-live tracks are fetched from their uri string.
        TrackInfoTask task = new TrackInfoTask(listener);
        pendingGetTrackInfoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }

      // Reached only when no pending item exists, for example if the dialog is prepared after the
      // item was cleared; the error is shown and logged.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(Audio179636.this, R.string.error_no_track_object, Toast.LENGTH_LONG).show();
          }
        });
      }
      Analytics.logEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
    }
  }

  //---------------------------------------------------------------------
  // MEDIA PLAYBACK CONTROLS
  //
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing in the menu is allowed, share is forced onto the action bar with the share
    // icon; otherwise the item is removed.
    if (shareInMenuAllowed) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept in a field so the spinner helpers can expand and collapse it. A
    // spinner requested before the menu existed is started here.
    if (allowShareAction) {
      getTextToRefreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        startRefreshSpinner();
      }
    }
    else {
      getTextToRefreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  protected void onDestroy() {
    // Cancelling here prevents a finished task from calling back into a destroyed activity's
    // dialogs.
    if (pendingGetTrackInfoTask != null) {
      pendingGetTrackInfoTask.cancel(true);
      pendingGetTrackInfoTask = null;
    }
    pendingGetTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    // When set, the item is passed on to the superclass handler; repeat items also go there when
    // no playlist exists.
    boolean url = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      }

      // The scroll position is saved first so refreshAdapter can restore it once the expanded
      // playlist arrives through PLAYLIST_EXPANDED.
      case R.id.refresh: {
        // Save the current position of the list so we can get back here after
        // the new playlist is displayed.
        saveListPosition();

        // REFRESH THE LIST
        expandPlaylist();

        getLogEventName();
        getString(R.string.Audio179636_activity_title);
        Analytics.logEvent(
          getActivityType(),
          "Refresh",
          "Audio179636");

        Analytics.logEvent(
          getActivityType(),
          "Refresh",
          null);
        return true;
      }

      // Prefers the service's now-playing text, skipped when it equals no_track, plus the current
      // item's uri if shareable. Without a loaded track it uses the local playlist's current item,
      // and with neither it falls back to DisplayNames.
      case R.id.share: {
        String trackName = "";
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(
            getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackName);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isShareable()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildTrackLabel(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
          text = getString(
            R.string.listening_to,
            DisplayNames.getName(this, lastTrackIndex));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        return true;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent service = new Intent(
            audioService.getStopAction(),
            null,
            this,
            audioService.getClass());
          startService(service);
        }
        return true;
      }

      // Menu-driven mode changes pass a null message, so no toast is shown; only the buttons show
      // one.
      case R.id.shuffle_mode_off: {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        url = true;
        break;
      }

      case R.id.shuffle_mode_on: {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        url = true;
        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else {
          url = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else {
          url = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else {
          url = true;
        }
        break;
      }

      default: {
        url = true;
        break;
      }
    }
    if (url) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the saved modes, so the menu reflects shared
    // preferences rather than any one playlist.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        MenuItem selectedMenuItem = shuffleSubMenu.findItem(
          shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int selectedMenuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            selectedMenuItemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            selectedMenuItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            selectedMenuItemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem selectedMenuItem = repeatSubMenu.findItem(selectedMenuItemId);
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  //---------------------------------------------------------------------
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the ringtone types that requestRingtonePermission passes as request
    // codes; a grant continues with the stored track index.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared whatever the outcome, including denials and codes handled by
    // the superclass.
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Code 50 comes back from the write-settings screen. If writing is now allowed, the saved
      // request continues to the storage permission step; otherwise it is dropped.
      case 50: {
        // Returning from the write settings screen.
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
            requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
          }
        }
        else {
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  //---------------------------------------------------------------------
  @Override
  protected void onPause() {
    super.onPause();

    // Storing the list position and current track here means they survive when the activity is
    // stopped or killed.
    saveListPosition();

    retainedInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Ads resume on restart only for expandable playlists.
    if (playlistExpandable) {
      AdManager.resume();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks this instance as retained across a configuration change; onPause clears the mark.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    // The pending item is stored only when non-null, so a restore with no key reads back null.
    if (pendingGetTrackInfoItem != null) {
      state.putParcelable(
        "GettingTrackInfo",
        pendingGetTrackInfoItem);
    }

    state.putString(
      "LastBad7Html",
      lastBadHtml);

    state.putBoolean(
      "ShowingTrackInfo",
      showingTrackInfo);

    if (showingTrackInfo) {
      if (trackInfoDialogView != null) {
        View view = trackInfoDialogView.findViewById(R.id.scrollview);
        if (view != null) {
          // The scroll offset is read from the live dialog view only while the dialog is open;
          // otherwise the previous value is kept, and it is saved only on this path.
          trackInfoScrollY = view.getScrollY();
          state.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    // Track info values are always saved.

    state.putString("TrackInfoTitle", trackInfoTitle);

    state.putString("TrackInfoAlbum", trackInfoAlbum);

    state.putString("TrackInfoArtist", trackInfoArtist);

    state.putString("TrackInfoYear", trackInfoYear);

    state.putString("TrackInfoShoutcast", trackInfoShoutcast);

    state.putString("TrackInfoDescription", trackInfoDescription);

    state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);

    state.putBoolean("NeedRefreshAction", allowShareAction);

    state.putBoolean("PlaylistIsExpandable", playlistExpandable);

    state.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is reloaded each time the screen becomes visible.
    streamMode = PodcastPreferences.getPlayerType(this);

    // Binding with BIND_AUTO_CREATE creates the service if needed. The START intent is only the
    // bind target; the connection callback does the playlist handover.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      // Start the service if not already started, and indicate bind service.

      Intent service = new Intent(
        "pro.holy.bible.king.james.audio.action.START",
        null,
        this,
        AudioService.class);
      service.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
      bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound separately; its connection switches cache files and starts
    // CacheSyncTask.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created and registered only when null; onStop unregisters them and sets them
    // back to null, so registrations stay paired.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
      filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
      filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
      filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcourMan.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
      filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcourMan.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("pro.holy.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("pro.holy.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("pro.holy.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("pro.holy.bible.king.james.Audio179636.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcourMan.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Before the service connects this shows the disabled, no-track state; the connection callback
    // calls it again once the service is available.
    updateSeekBarState();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Expandable playlists are saved on stop unless the manager is already saving.
    if (playlistExpandable && !Audio179636_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // The sync task reads activity fields from a background thread, so it is cancelled before the
    // services it uses are unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Clearing bindRequested with serviceBound lets the next onStart bind again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcourMan.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcourMan.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcourMan.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clearing the cached views makes the lazy lookups run again. A null seekBar also ends the
    // progressUpdater loop at its next tick.
    trackTitleView = null;

    seekBar = null;

    stopRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  //---------------------------------------------------------------------
  // AUDIO SERVICE
  //
  //---------------------------------------------------------------------
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder b = (ServiceBinder)binder;
      // The service instance comes from the reference held by ServiceBinder.
      audioService = (AudioService)b.serviceRef.get();
      serviceBound = true;

      updateSeekBarState();

      // A paused service holding this playlist keeps the time label steady instead of blinking.
      if (audioService != null && isCurrentPlaylistPlaying()
        && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (titleBlinkTimer != null) {
          titleBlinkTimer.stop();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        // If the service already holds a non-empty list with the same identity, the activity
        // adopts the service's instance so both share one object. If the service's list is null or
        // empty, the activity's playlist is installed in the service with autoplay off. A
        // non-empty list of another identity is left alone.
        if (p != null && p.size() != 0) {
          if (playlist.isSamePlaylist(p)) {
            // Adopt the playlist held by the service.
            playlist = p;

            // Do not start the current track.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              ((PlaylistAdapter)adapter).setPlaylist(p);
            }
          }
        }
        else {
          // If this activity has a playlist and it has not yet been initialized
          // in the audio service, initialize it now.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          // Do not start the current track.
          audioService.setAutoPlay(false);
        }

        // A pending autoplay request is consumed here once the service is available; an explicit
        // track index takes priority over starting track 0.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayStartAudio = false;
        }
        else if (autoPlayStartAudio) {
          playTrack(0);
          autoPlayStartAudio = false;
        }
      }

      updateShuffleIcon(getSavedShuffleMode());
      updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  //---------------------------------------------------------------------
  // AUDIO CACHE SERVICE
  //
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The cache file is switched first and the per-playlist cache merged into it before
      // CacheSyncTask runs, so the sync sees the merged entries.
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.switchTo("audio_cache.dat");
      cacheService.loadAndMerge("Audio179636_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio179636.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      pendingCacheRequest = null;
    }
  };

  //---------------------------------------------------------------------
  // PLAYLIST
  //
  private void savePlaylist() {
    // The playlist is handed over through the manager's static setter rather than the intent, so
    // it must be set before the SAVE request is started.
    Intent service = new Intent(
      "pro.holy.bible.king.james.Audio179636.PlaylistManager.action.SAVE",
      null,
      this,
      Audio179636_PlaylistManager.class);
    service.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio179636_playlist.json");
    Audio179636_PlaylistManager.setCurrentPlaylist(playlist);
    startService(service);
  }

  //---------------------------------------------------------------------
  // TRACK INFO
  //
  void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamInfo) {
    // Pending fields are cleared immediately. The dialog work is posted to the handler so it runs
    // on the UI thread even when the callback comes from elsewhere.
    pendingGetTrackInfoTask = null;
    pendingGetTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(audioItem, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          Analytics.logEvent(
            getActivityType(),
            "Show Track Info",
            isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * For a live stream with metadata, the song title is added below the item title after a blank
   * line, and the listener and bitrate lines are built into the stream field; status non-zero
   * shows online. Artist, album and year are blanked, so values from an earlier dialog do not
   * appear.
   */
  private void fillTrackInfo(AudioItem audioItem, StreamMetadata streamInfo) {
    String title;
    String shoutcast;
    String lineSeparator = System.getProperty("line.separator");

    if (streamInfo != null && streamInfo != StreamMetadata.empty()) {
      if (streamInfo.getSongTitle().length() > 0) {
        title = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
      }
      else {
        title = audioItem.title;
      }
      shoutcast = (getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
        lineSeparator +
        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
        lineSeparator +
        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
        lineSeparator +
        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
        lineSeparator +
        getString(R.string.metadata_bitrate, streamInfo.bitrate);
    }
    else {
      title = audioItem.title;
      shoutcast = "";
    }

    trackInfoTitle = title;
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  //---------------------------------------------------------------------
  // UI UPDATE
  //

  private void setTrackTitleText(String text) {
    // The text is recorded in statusText even when the view cannot be found, so it can be saved
    // and compared later.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * True when the service is bound and holds a playlist with the same identity as this one,
   * whether or not anything is actually playing.
   */
  private boolean isCurrentPlaylistPlaying() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * The seek bar is enabled only when the service holds this playlist. Its maximum is the track
   * duration, and its position and time labels come from the service, with "0:00" for -1 values.
   * Otherwise everything is reset and the title shows no_track.
   */
  private void updateSeekBarState() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced with the service's now-playing text only when no status or the
          // placeholder is showing, so a more specific message stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormat.format(currentPosition));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // While playing, progressUpdater starts a one-second refresh loop.
            seekBar.postDelayed(progressUpdater, 1 * 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek; programmatic setProgress calls from the updater and receivers
            // also trigger this callback and must not seek.
            if (fromUser) {
              if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
              }
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        startTitleBlink();

        // Update the displays to highlight the current track.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Updates the seek bar and time label, then reposts itself every 1000 ms while the service
   * reports playing. The loop ends once playback stops or onStop clears seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormat.format(currentPosition));
        }
        else {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1 * 1000);
        }
      }
    }
  };

  /**
   * Creates the adapter once, with this activity as context, click listener and context menu
   * listener, and later just swaps the playlist in. It then scrolls to the saved "listIndex" and
   * handles any pending autoplay request.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio179636));
    }
    else {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        ((PlaylistAdapter)adapter).setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null) {
      if (audioService != null) {
        // Autoplay runs only when the service is stopped, or paused on a different playlist, so a
        // paused track of this list is not restarted. For example, a paused service on this list
        // drops autoPlayTrack without playing.
        if (autoPlayTrack >= 0) {
          boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else if (autoPlayStartAudio) {
          boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrack(0);
          }
        }
        else {
          // With nothing to autoplay, this returns before autoPlayStartAudio is cleared.
          return;
        }
        autoPlayStartAudio = false;
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Show the pause button while this playlist is playing, the play button otherwise.
    boolean visible = playing && isCurrentPlaylistPlaying();
    // Both buttons share one slot, so exactly one is visible for each found button.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Blinking starts only when the current-time view has already been looked up; the label is made
   * visible first.
   */
  private void startTitleBlink() {
    if (titleBlinkTimer != null && currentTimeView != null) {
      titleBlinkTimer.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  //---------------------------------------------------------------------
  // PLAY BUTTON OR LIST ELEMENT CLICK
  //
  private void playTrack(int index) {
    // The current index is set before the item is read, so the service later receives a playlist
    // already pointing at this track. The item is read through the adapter, and if no adapter or
    // item exists nothing is started.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioItem item = null;
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem)((PlaylistAdapter)adapter).getItem(index);
    }

    if (item != null) {
      if (audioService != null) {
        // First set the playlist, then the track index.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent service = new Intent(
          audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());
        service.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
        startService(service);

        // Forcing a fresh lookup of the title view makes updateSeekBarState replace the title with
        // the new now-playing text.
        trackTitleView = null;

        // Without a bound service, the same PLAY intent is reused to bind; the connection callback
        // then refreshes the controls.
        if (!serviceBound) {
          bindRequested = true;
          bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateSeekBarState();
        }
      }
    }
  }

  //---------------------------------------------------------------------
  // SHUFFLE
  //
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // The local list is reshuffled when shuffle turns on. The service's list is reshuffled only if
    // its order already differs from the local one, or there is no local list. The mode is then
    // saved and the icon updated.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist currentPlaylist = audioService != null? audioService.getPlaylist(): null;
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
        (playlist != null? !currentPlaylist.hasSameOrder(playlist): true)) {
        currentPlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL and any other mode get the shuffle drawable tinted with the muted tint color;
   * SHUFFLE keeps the current drawable and switches to the accent color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default. Enum.valueOf throws
   * IllegalArgumentException for a stored name that is not a constant, and the playlist and
   * service fallbacks run only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    // Want to know the shuffle mode from user preference.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        // The default is off.
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  //---------------------------------------------------------------------
  // REPEAT MODE
  //
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The mode is applied to the service and the local playlist independently, then persisted
    // under "REPEAT_MODE" so the icons and menu read it back.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK is the only mode with the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the
   * accent color, while OFF and unknown modes use the muted tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) {
      switch (repeatMode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Same fallback chain as getSavedShuffleMode, with OFF as the default.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    // Want user preference.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Empty or null messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        // Reuse one toast so a new message replaces the previous one.
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * If the service holds a different instance whose identity matches the new list, the service's
   * current track is located in the new list. That is tried by the service's index, then by item
   * equality, then by uri, and set as current if valid. For example, a current track moved from
   * index 3 to 5 is found by indexOf. A list of another identity returns early and leaves the
   * service untouched.
   */
  private void adoptPlaylist(Playlist list) {
    if (audioService != null && list != null) {
      Playlist currentList = audioService.getPlaylist();
      if (currentList != null) {
        Playlist.prepare();
        if (!currentList.matches(this.playlist)) {
          if (!currentList.isSamePlaylist(list)) {
            return;
          }
          // Keep the current track when it is found in the new list.
          int listIndex = currentList.getCurrentIndex();
          if (listIndex == -1 || !AudioItem.areSame(list.getItem(listIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              listIndex = list.indexOf(currentItem);
              if (listIndex == -1) {
                listIndex = list.indexOfUri(currentItem.uri);
              }
            }
            else {
              listIndex = -1;
            }
          }
          if (list.isValidIndex(listIndex)) {
            list.setCurrentIndex(listIndex);
          }
        }
        // The new list takes the service's playback state before it replaces the service's
        // playlist.
        list.playerState = audioService.getState();
      }

      // Replace the current playlist with the one passed in.
      audioService.setPlaylist(list);
      audioService.startIndex = 0;
    }
  }

  /**
   * With -1 and a toolbar theme, the accent is that theme's primary text color. With -1 and no
   * toolbar theme, the previous accent stays. The tint is then computed from the theme's secondary
   * text color, and both are applied to the controls.
   */
  private void applyThemeColors(int textAccentColor) {
    // Without an explicit color, derive the accent from the toolbar theme.
    if (textAccentColor == -1) {
      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
        textAccentColor = ThemeUtils.getPrimaryTextColor(themeContext);
        this.accentColor = textAccentColor;
      }
    }
    else {
      this.accentColor = textAccentColor;
    }

    // The tint color is the accent color blended with the toolbar theme
    // color.
    this.tintColor = this.accentColor;
    int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
    ImageView button = (ImageView)findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.accentColor);
    }
  }

  //---------------------------------------------------------------------
  // RINGTONE
  //
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
      String action = intent.getAction();

      if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  //---------------------------------------------------------------------
  // SERVICE LISTENERS
  //
  //---------------------------------------------------------------------
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // A loaded playlist replaces the local one, takes the saved modes, adopts the service's
      // current track and state, refreshes the list and icons, and is saved again.
      if ("pro.holy.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the local playlist is replaced. It is true only when the service is
        // bound and either has no playlist or holds one with the old playlist's identity, so
        // audioService is non-null whenever it is used below.
        boolean sameAsCurrent = true;
        if (audioService == null
          || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          sameAsCurrent = false;
        }

        // Saved modes override whatever modes the loaded file carried.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist p = Audio179636_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // This adopts the playback state and track from the audio service.
          adoptPlaylist(playlist);

          refreshAdapter();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());

          savePlaylist();

          // Now tell the service to load the new list.
          if (sameAsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBarState();

          if (audioService != null && isCurrentPlaylistPlaying()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (titleBlinkTimer != null) {
              titleBlinkTimer.stop();
            }
          }
        }
      }
      else if ("pro.holy.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved playlist could be loaded, the list is rebuilt by expansion, which answers
        // later with PLAYLIST_EXPANDED.
        expandPlaylist();
      }

      // -- PLAYLIST_EXPANDED -------------------------------------------------------------
      //
      else if ("pro.holy.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like PLAYLIST_LOADED, but without an explicit save, since the expand request
        // asked the manager to save afterwards. It also stops the refresh spinner.
        boolean sameAsCurrent = true;
        if (audioService == null
          || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          sameAsCurrent = false;
        }

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist p = Audio179636_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // This adopts the playback state and track from the audio service.
          adoptPlaylist(playlist);

          refreshAdapter();
          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());

          // Now tell the service to load the new list.
          if (sameAsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshSpinner();
        return;
      }

      else if ("pro.holy.bible.king.james.Audio179636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do when the playlist is saved.
      }

      else if ("pro.holy.bible.king.james.Audio179636.PlaylistManager.broadcast.ERROR".equals(action)) {
        // There was an error from the playlist manager service.
        // Dismiss the progress spinner, if necessary.
        String name = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
        if (name != null) {
          // The status name is converted with PlaylistStatus.valueOf; only an expansion error
          // stops the spinner, while save and load errors are ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(name);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
          }
        }
      }
    }
  }

  /**
   * Both time setters look up their view lazily and ignore a missing view.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored while the service holds a different playlist, so another screen's
      // playback does not drive these controls.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
        intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

        // The state string must name an AudioService.PlaybackState constant; valueOf throws
        // otherwise.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

        switch (playbackState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            startTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // Stopped resets progress and time and shows the play button. It blanks the title unless
          // the placeholder is already showing.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startTitleBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;

          case Playing:
            updateSeekBarState();
            updatePlayPauseButtons(true);
            startTitleBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinkTimer != null) {
              titleBlinkTimer.stop();
            }
            break;
        }

        // Every state change redraws the list so the row highlight follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 when it is missing.
          int progress = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormat.format(progress));
        }
      }
      else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          // While stopped, new text is blanked unless the placeholder is showing, matching the
          // title handling of the Stopped state.
          if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitleText(text);
      }
      else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }
      else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
        // Error messages from the service replace the title text; a missing message leaves it
        // unchanged.
        String message = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitleText(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles cache entries with files on disk and with the service's playback state for every
   * track of the playlist. It runs in the background on fields of the activity set in the
   * cacheConnection callback, and it reports through its Boolean result whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
    Audio179636 activity;

    @Override
    protected Object doInBackground(Object... params) {
      // Without a playlist or a bound cache service there is nothing to sync, and false skips the
      // redraw.
      if (activity.playlist == null || activity.cacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
        return new Boolean(false);
      }

      boolean networkConnected = NetworkUtils.isConnected();

      // The object returned from this gets passed into the post-execute handler.
      Boolean bool = new Boolean(false);

      if (activity.audioService != null) {
        boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

        // For another playlist, the empty item stands in for the current track, so no track here
        // matches it.
        AudioItem currentTrack = isCurrentList ?
          activity.audioService.getCurrentItem() :
          AudioItem.empty();

        boolean filePathInvalid;
        int size = activity.playlist.size();
        for (int i = 0; i < size && !isCancelled(); ++i) {
          AudioItem track = activity.playlist.getItem(i);
          if (track == null) {
            continue;
          }
          String url = track.uri;
          boolean isCurrentTrack = track.isSameAs(currentTrack);
          if (activity.cacheService.hasEntry(url)) {
            CacheItem cachedItem = activity.cacheService.getItem(url);
            // An entry flagged as downloaded whose path is empty or whose file is missing loses
            // the flag.
            if (cachedItem.downloaded) {
              // The item is marked as stored.
              // Is there a file that matches?
              filePathInvalid = activity.cacheService == null ||
                cachedItem.filePath == null ||
                cachedItem.filePath.length() == 0 ||
                !new File(activity.cacheService.getFilePath(url)).exists();

              if (filePathInvalid) {
                // An entry marked stored whose file is missing is marked as not downloaded.
                activity.cacheService.setItemDownloaded(url, false);
                bool = new Boolean(true);
              }
            }
            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
              // An entry in the DOWNLOADED state without the flag gets the flag if its file
              // exists; otherwise its state resets to NONE.
              filePathInvalid = activity.cacheService == null ||
                cachedItem.filePath == null ||
                cachedItem.filePath.length() == 0 ||
                !new File(activity.cacheService.getFilePath(url)).exists();

              if (!filePathInvalid) {
                activity.cacheService.setItemDownloaded(url, true);
              }
              else {
                // The file pointed to by this item is missing.
                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
              }
              bool = new Boolean(true);
            }

            // Queued downloads are started only while the network is connected, and only for
            // cacheable, non-live tracks.
            CacheItem.CacheState state = cachedItem.state;
            // Queued downloads start only while a network is connected, and only for downloadable,
            // non-live tracks.
            if (networkConnected && state == CacheItem.CacheState.QUEUED) {
              // Only things supporting the play action can be downloaded.
              if (track.isCacheable() && !track.type.isLive()) {
                activity.cacheService.downloadFile(track.uri);
              }
            }
            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
              // A PLAYING or STREAMING mark on any track other than the service's current track of
              // this list is stale and becomes STOPPED.
              if (!isCurrentList || !isCurrentTrack) {
                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                bool = new Boolean(true);
              }
            }
          }

          // The current track's cache state mirrors the service: STREAMING or PLAYING while
          // playing, PAUSED while paused, and unchanged otherwise.
          if (isCurrentList && isCurrentTrack) {
            AudioCacheService cacheService;
            CacheItem.CacheState state = null;
            if (activity.audioService.isPlaying()) {
              cacheService = activity.cacheService;
              if (activity.audioService.isStreaming()) {
                state = CacheItem.CacheState.STREAMING;
              }
              else {
                state = CacheItem.CacheState.PLAYING;
              }
            }
            else if (activity.audioService.isPaused()) {
              cacheService = activity.cacheService;
              state = CacheItem.CacheState.PAUSED;
            }
            else {
              continue;
            }
            cacheService.setItemStatus(url, state);
            bool = new Boolean(true);
          }
        }
      }
      else {
        // Without a bound audio service, only the file checks run; queue and playback states are
        // left alone.
        int size = activity.playlist.size();
        boolean filePathInvalid;
        for (int i = 0; i < size && !isCancelled(); ++i) {
          AudioItem itemAt = activity.playlist.getItem(i);
          if (itemAt == null) {
            continue;
          }
          String key = itemAt.uri;
          if (activity.cacheService.hasEntry(key)) {
            CacheItem cachedItem = activity.cacheService.getItem(key);

            if (cachedItem.downloaded) {
              // The item is marked as stored. Is there a file that matches?

              filePathInvalid = activity.cacheService == null ||
                cachedItem.filePath == null ||
                cachedItem.filePath.length() == 0 ||
                !new File(activity.cacheService.getFilePath(key)).exists();

              if (filePathInvalid) {
                activity.cacheService.setItemDownloaded(key, false);
                bool = new Boolean(true);
              }
            }
            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
              filePathInvalid = activity.cacheService == null ||
                cachedItem.filePath == null ||
                cachedItem.filePath.length() == 0 ||
                !new File(activity.cacheService.getFilePath(key)).exists();

              if (!filePathInvalid) {
                activity.cacheService.setItemDownloaded(key, true);
              }
              else {
                // The file pointed to by this item is missing.
                activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
              }
              bool = new Boolean(true);
            }
          }
        }
      }

      // True means at least one entry changed, so the list must be redrawn.
      return bool;
    }

    @Override
    protected void onCancelled() {
    }

    // This is run on the UI thread.
    @Override
    protected void onPostExecute(Object result) {
      Boolean bool = (Boolean)result;
      // The redraw is skipped when the task was cancelled, such as by onStop.
      if (!isCancelled() && bool && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  //---------------------------------------------------------------------
  // HELPERS
  //
  private void expandPlaylist() {
    // The expander's built playlist is set on the manager through its static setter, and the
    // expand request carries the resource array ids. SAVE_AFTER_EXPANDING is true, so the manager
    // saves once done, and the spinner runs until PLAYLIST_EXPANDED or an expansion error stops
    // it.
    Intent load = new Intent(
      "pro.holy.bible.king.james.Audio179636.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio179636_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio179636/playlist_513723_552196_179636";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audio179636_PlaylistManager.setCurrentPlaylist(builder.build());

    load.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179636_track_files);
    load.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179636_track_titles);
    load.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179636_track_descriptions);
    load.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179636_track_types);
    load.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio179636_playlist.json");
    load.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(load);

    startRefreshSpinner();
  }

  /**
   * True when there is no telephony service or the device reports a phone type other than
   * PHONE_TYPE_NONE.
   */
  private boolean isNotGsmPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the refresh item does not exist yet, the request is remembered; onCreateOptionsMenu replays
   * it once the item is created.
   */
  private void startRefreshSpinner() {
    startProgressWhenActionReady = getTextToRefreshItem == null;
    if (getTextToRefreshItem != null) {
      MenuItemCompat.expandActionView(getTextToRefreshItem);
    }
  }

  /**
   * Also clears a deferred request, so a menu created later does not start the spinner.
   */
  private void stopRefreshSpinner() {
    if (getTextToRefreshItem != null) {
      MenuItemCompat.collapseActionView(getTextToRefreshItem);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Stores the first fully visible row in the activity's own preferences, with -1 (NO_POSITION)
   * stored as 0, plus the player state and current track. Nothing is stored when the layout
   * manager is missing.
   */
  private void saveListPosition() {
    int index = 0;
    if (layoutManager != null) {
      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * A named preferences file shared by every activity that uses this name; it holds the shuffle
   * and repeat modes, unlike the activity-private file used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * True for a non-null uri that differs from the last failed stream; a null uri counts as not
   * new.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String name = null;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }

      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**
   * Before API 23 (M) no runtime grant exists for writing settings, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * The pending type and track are stored first, so onActivityResult can continue after the
   * settings screen returns with request code 50. Declining or cancelling the dialog clears them.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {

    pendingPermissionType = ringtoneType;
    pendingPermissionTrack = trackIndex;

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      // If the user confirms the action this is called.
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The settings screen is opened for this app's own package.
              intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
              startActivityForResult(intent, 50);
              break;
            }

            case DialogInterface.BUTTON_NEGATIVE:
            default: {
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              break;
            }
          }
        }
      },
      // If the user cancels the action this is called.
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
        }
      });
  }

  /**
   * The ringtone type doubles as the permission request code, so onRequestPermissionsResult can
   * map codes 1 to 3 back to RingtoneManager types. With the permission already granted, the
   * ringtone is set at once and the pending fields are cleared.
   */
  private void requestRingtonePermission(final int ringtoneType, final int trackIndex) {
    pendingPermissionType = ringtoneType;

    pendingPermissionTrack = trackIndex;

    if (ContextCompat.checkSelfPermission(
      this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // When Android says a rationale should be shown, a confirm dialog runs first and only its
      // positive button issues the request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          // If the user confirms the action this is called.
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  ActivityCompat.requestPermissions(
                    Audio179636.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                  break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                default: {
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
                }
              }
            }
          },
          // If the user cancels the action this is called.
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
            }
          });
      }
      else {
        ActivityCompat.requestPermissions(
          this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
      }
    }
    else {
      // Request types 1, 2 and 3 map to ringtone, notification and alarm.
      switch (ringtoneType) {
        case 1: {
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case 2: {
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        case 3: {
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Requires mounted external storage, a playlist, a valid index and a non-live item. The ringtone
   * type is also refused when isNotGsmPhone is false. Each failure shows its own toast, and only a
   * passing item is sent to SetRingtoneService with its folder and type.
   */
  private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(
      Environment.getExternalStorageState())) {

      if (playlist != null) {
        AudioItem at = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
        if (at != null) {
          if (at.type.isLive()) {
            Toast.makeText(
              this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          }
          else if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Devices without a phone radio cannot use a ringtone.
            Toast.makeText(
              this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else {
            Intent service = new Intent(
              this,
              SetRingtoneService.class);
            service.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", at);
            service.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            service.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(service);
          }
        }
        else {
          Toast.makeText(
            this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(
          this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns "audio_event", the lower-cased activity type followed by "_event".
   */
  private static String getLogEventName() {
    String trackType = "Audio".toLowerCase();
    return trackType + "_event";
  }

}
