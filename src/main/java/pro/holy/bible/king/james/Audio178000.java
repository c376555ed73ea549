/*
 * Shows a playlist of audio tracks above music controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService records which tracks are downloaded. onCreate
 * either builds the playlist from resource arrays or asks Audio178000_PlaylistManager to load or
 * expand it. The manager's local broadcasts, handled by PlaylistManagerReceiver, install the
 * result and hand it to the service. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so code that touches audioService guards against
 * null. Playback changes return as service broadcasts, which AudioServiceReceiver applies only
 * while the service holds this activity's playlist.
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

public class Audio178000 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  static private boolean initialized = true;
  /**
   * Shared by every instance of the activity; shouldShowAds asks it whether ads are enabled for
   * the key passed there.
   */
  static private AndromoActivity.AdHelper themeHelper = new AndromoActivity.AdHelper();
  // controls
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  // colors
  private int musicControlsColor;
  /**
   * Starting accent color. applyThemeColors replaces it when a color is passed or the toolbar
   * theme attribute resolves; otherwise this value stays in use for the control tints.
   */
  private int accentColor = -536870913;
  // tint color
  private int tintColor = -536870913;
  // status text
  private String statusText;
  /**
   * Set in onCreate from Playlist.isExpandable, or restored from saved state. It decides whether
   * the playlist goes through the playlist manager, whether onStop saves it and whether onRestart
   * resumes ads.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both a playlist and the audio service are available.
   * onServiceConnected and refreshList clear it after that attempt; onCreate resets it to false.
   */
  private boolean autoPlayPending;
  private Playlist playlist;
  /**
   * Set to true when the activity is retained across a configuration change and back to false in
   * onPause.
   */
  private boolean resumedFlag;
  /**
   * True while the track info dialog (id 2) is meant to be visible. Both of its buttons and
   * cancelling it clear the flag. It is saved and restored so the dialog contents survive
   * recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by
   * onPrepareDialog after the description is laid out; showTrackInfo resets it to 0 for a new
   * item.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  TrackInfoTask trackInfoTask;
  /**
   * Item whose track info is being fetched for the progress dialog (id 3). It is saved as a
   * parcelable so that a recreated activity can restart the fetch, and cleared once info is shown
   * or the fetch is cancelled.
   */
  AudioItem pendingItem;
  /**
   * Uri of the last live stream whose info fetch failed, read through isNewBadHtml. Declared
   * volatile so that a write made on one thread is visible to reads on another.
   */
  volatile String lastBadHtml;
  // playlist navigation
  private int autoPlayTrack = -1;
  /**
   * Marker for no track. autoPlayTrack starts at the same value, and list positions and current
   * indexes are compared against it.
   */
  private static final int NO_TRACK = -1;
  /**
   * Index passed to DisplayNames.getName to build share text when nothing more specific is
   * available; it keeps the NO_TRACK value.
   */
  int listIndexDefault = NO_TRACK;
  // ringtone flag
  private boolean ringtoneAllowed = false;
  /**
   * These flags, together with ringtoneAllowed, decide both whether onCreateItemContextMenu adds
   * the matching item and whether onContextItemSelected acts on it. Sharing starts enabled; the
   * three sound types do not.
   */
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
   * bar.
   */
  private boolean showShareAction = true;
  // permission request codes
  private static final int EXTERNAL_STORAGE_RINGTONE = 1;
  /**
   * Each code doubles as a pendingType value. The same number is passed to requestPermissions, so
   * onRequestPermissionsResult can map it back to a RingtoneManager sound type.
   */
  private static final int EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int EXTERNAL_STORAGE_ALARM = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume
   * setting a sound.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;
  /**
   * pendingType and pendingTrackIndex carry a sound request across a permission dialog or settings
   * screen. Both are -1 when nothing is pending, and every path that finishes or abandons the
   * request resets them.
   */
  private int pendingType = -1;
  private int pendingTrackIndex = -1;
  // playlist manager
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop, so a receiver is registered once per start.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  // options menu
  private MenuItem shareMenuItem;
  /**
   * shareMenuItem, despite its name, holds the refresh menu item (R.id.refresh), or null once that
   * item is removed. needRefreshAction decides whether the options menu keeps the refresh item; it
   * is set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Records that the refresh progress was requested before the refresh menu item existed.
   * onCreateOptionsMenu checks it and starts the progress late; stopRefreshAnimation clears it.
   */
  private boolean startProgressWhenReady;
  // service player
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays set after
   * onStop unbinds. Service-dependent code checks it for null.
   */
  private AudioService audioService;
  /**
   * serviceBound is true between connection and unbinding.
   */
  private boolean serviceBound = false;
  /**
   * Set when a bind has been issued but the connection has not arrived yet, so onStart and
   * playTrack do not bind twice; onStop resets it together with serviceBound.
   */
  private boolean bindRequested = false;
  /**
   * Set in cacheConnection once bound. PlaylistCacheTask and the download, delete and progress
   * actions use it directly when it is non-null and fall back to intents otherwise.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheRequest cacheConnectionRef;
  /**
   * Created on first use and then reused, so each new message updates the one toast instead of
   * making a new one per message.
   */
  private Toast statusToast = null;
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  /** Returns text describing the current track. */
  private String describeItem(AudioItem audioItem) {
    // Stays empty for a null item, and for an untitled item without a uri; the result still goes
    // through the listening_to format below.
    String itemDescription = "";

    if (audioItem != null) {
      String trackTitle = audioItem.title;

      if (trackTitle != null && trackTitle.length() > 0) {
        String trackArtist = audioItem.artist;
        String trackAlbum = audioItem.album;
        String trackYear = audioItem.year;
        boolean displayArtist = (trackArtist != null && trackArtist.length() > 0);
        boolean displayAlbum = (trackAlbum != null && trackAlbum.length() > 0);
        boolean displayYear = (trackYear != null && trackYear.length() > 0);

        itemDescription = trackTitle;

        // Builds a parenthetical from whichever of artist, album and year are non-empty, in that
        // order, comma-separated: title "Song", artist "A" and year "1999" give "Song (A, 1999)",
        // while year alone gives "Song (1999)".
        if (displayArtist || displayAlbum || displayYear) {
          itemDescription += " ("; // A space and a left parenthesis

          if (displayArtist) {
            itemDescription += trackArtist;

            if (displayAlbum) {
              itemDescription += ", " + trackAlbum; // A comma, a space, and the track's album.
            }

            if (displayYear) {
              itemDescription += ", " + trackYear; // A comma, a space, and the track's year.
            }
          }
          else if (displayAlbum) {
            itemDescription += trackAlbum;

            if (displayYear) {
              itemDescription += ", " + trackYear; // A comma, a space, and the track's year.
            }
          }
          else if (displayYear) {
            itemDescription += trackYear;
          }

          itemDescription += ")"; // Right parenthesis
        }

        // Track's URL
        if (audioItem.isShareable()) {
          // Shareable items get their uri appended after a space, so the example above becomes
          // "Song (A, 1999) " followed by the uri.
          if (itemDescription.length() > 0) {
            itemDescription += " "; // Space
          }
          itemDescription += audioItem.uri;
        }
      }
      else {
        // Without a title, the text is the uri alone, or empty when the uri is null or empty.
        String fallbackUrl = audioItem.uri;

        // Track's URL
        if (fallbackUrl != null && fallbackUrl.length() > 0) {
          itemDescription = audioItem.uri;
        }
      }
    }

    // Every result, even an empty description, is wrapped in the listening_to format string.
    return getString(R.string.listening_to, itemDescription);
  }

  /**
   * Both buttons go to the same click listener, which tells them apart by the which argument
   * (BUTTON_POSITIVE for yes). Dismissing with back or a tap outside goes to the cancel listener
   * instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.yes, onClickListener)
    .setNegativeButton(android.R.string.no, onClickListener)
    .setOnCancelListener(onCancelListener)
    .create()
    .show();
  }

  /**
   * Ignores every broadcast it receives.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; neither
   * branch changes any state.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies results from Audio178000_PlaylistManager: it installs loaded or expanded playlists,
   * falls back to expanding when nothing was loaded, and stops the refresh progress on completion
   * or on an expansion error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("pro.holy.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced below, so it compares the service's playlist with
        // the old local one. A service with no playlist counts as the same.
        boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        // Repeat and shuffle modes from preferences override whatever was stored with the loaded
        // playlist.
        Playlist.RepeatMode loadedRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode loadeShuffleMode = getSavedShuffleMode();
        Playlist loadedPlaylist = Audio178000_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = loadedRepeatMode;
          playlist.shuffleMode = loadeShuffleMode;
          // The service is synced before the list is rebound. syncServicePlaylist compares against
          // the field, which at this point already holds the loaded playlist.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // Writes the loaded playlist back through the manager, now carrying the modes from
          // preferences.
          savePlaylist();

          // When the service had no playlist or the same one, it adopts the new instance and
          // restarts from startIndex 0.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlaybackUi();

          // If the service is paused on this playlist, the current time starts blinking again.
          if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      }
      else if ("pro.holy.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing could be loaded from the saved file, so the playlist is rebuilt from resources
        // by the manager, which answers with PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("pro.holy.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED except that nothing is saved here, since the expand
        // request asked the manager to save, and the playback UI is not refreshed.
        boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode loadedRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode loadeShuffleMode = getSavedShuffleMode();
        Playlist loadedPlaylist = Audio178000_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = loadedRepeatMode;
          playlist.shuffleMode = loadeShuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Runs even when no playlist came back, so the refresh progress always ends.
        stopRefreshAnimation();
      }
      else if ("pro.holy.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("pro.holy.bible.king.james.Audio178000.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");

        if (statusText != null) {
          // The extra must name a PlaylistStatus constant, because valueOf throws for any other
          // text. Only an expansion error has an effect: it ends the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);

          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            default:
              // do nothing
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // While the service holds a different playlist, or none, its broadcasts must not touch this
      // screen's controls.
      if (! isPlaylistPlaying()) {
        // ignore
        return;
      }

      if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
        final String stateText = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
        intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

        // The STATE extra must name a PlaybackState constant; valueOf throws for a missing or
        // unknown name.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            showTimeCurrentView();
            break;

          // A new track is being prepared: its title is shown, the pause button appears, and
          // progress and time restart at zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            showTimeCurrentView();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTask != null) {
              blinkTask.start();
            }
            break;

          case Stopped:
            // onStop nulls seekBar, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            showTimeCurrentView();

            // Any message other than the no_track text, including an earlier error, is cleared
            // when playback stops.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            // do nothing
        }

        // Rows are redrawn after every state change so that each row reflects the new playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          // The broadcast position feeds both the bar and the label, in the same units that
          // TimeFormat.format takes.
          setCurrentTime(TimeFormat.format(seekPosition));
        }
      }
      else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newTitle = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");

        // An empty title shows the no_track text. While playback is stopped and another message is
        // on screen, a new title is turned into an empty string instead.
        if (newTitle == null || newTitle.length() == 0) {
          newTitle = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          // if we are showing another message and playback is stopped, just act as if we got a blank title
          newTitle = "";
        }

        setTrackTitle(newTitle);
      }
      else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          // Errors are shown in the track title view and stay there until the next title or state
          // update.
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Handles binding to AudioService. On connection it reconciles playlists, honours any pending
   * autoplay and refreshes the controls.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName component, IBinder service) {
      // serviceRef.get() may give null; the checks below skip the playlist work in that case.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }

      // Reconciles the two playlists. If the service holds a non-empty playlist that
      // isSamePlaylist matches, this activity switches to the service's instance so both share one
      // current index. If the service's playlist is null or empty, it receives the local one. A
      // different non-empty playlist is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service playlist of size 0 counts as no playlist.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // use the playlist of the service
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // Autoplay is turned off and the start index reset so that handing over the playlist
          // does not start playback.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the launch intent wins over autoPlayPending, and both are cleared
        // so that a reconnect does not play again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName component, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // Selects the shared cache file, merges this activity's own cache file into it and only then
      // starts PlaylistCacheTask, whose work needs cacheService to be set.
      cacheService.switchTo("audio_cache.dat");
      cacheService.loadAndMerge("Audio178000_cache.dat");
      playlistCacheTask = new PlaylistCacheTask();
      playlistCacheTask.activity = Audio178000.this;
      playlistCacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName component) {
      cacheBound = false;
      cacheConnectionRef = null;
    }
  };

  /**
   * Returns a string describing the specified sound type.
   * @param soundType is the sound type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
   * @return a string describing the sound type (e.g., "ringtone").
   * @throws IllegalArgumentException if the specified sound type is invalid.
   */
  private String soundTypeName(int soundType) {
    final int stringId;

    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return getString(stringId);
  }

  /**
   * Blinks the current time while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Each tick flips the current-time view between visible and invisible while playback is paused.
   * showTimeCurrentView stops it and leaves the view visible.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // handler for posting to the UI thread
  private final Handler handler = new Handler();

  /**
   * Handles updates to the progress bar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      // Copies the service position into the seek bar and label. It reposts itself after 1000 ms
      // only while the service is playing, so the chain ends on pause or stop. A position of -1
      // shows 0:00.
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int audioPosition = audioService.getPosition();

        if (audioPosition != -1) {
          seekBar.setProgress(audioPosition);
          setCurrentTime(TimeFormat.format(audioPosition));
        }
        else {
          seekBar.setProgress(audioPosition);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /** Requests permission to write external storage, then sets the specified track as a sound. */
  private void requestRingtonePermission(final int type, int position) {
    // The request is stored before any dialog so that the callbacks and onRequestPermissionsResult
    // know which track and sound type to use.
    pendingType = type;
    pendingTrackIndex = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Three paths: a rationale dialog when the system asks for one, a direct permission request,
      // or setting the sound at once when permission is already granted.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Display a dialog with rationale.
        String rationale = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case DialogInterface.BUTTON_POSITIVE:
                // request permissions
                ActivityCompat.requestPermissions(Audio178000.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                break;
              default:
                // cancel
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(rationale, onClickListener, onCancelListener);
      }
      else {
        // request the permission. Callback is onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    }
    else {
      // We already have permission, so set the sound
      switch (type) {
        case EXTERNAL_STORAGE_RINGTONE:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case EXTERNAL_STORAGE_NOTIFICATION:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case EXTERNAL_STORAGE_ALARM:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          // do nothing
      }

      // Cleared only on this path; on the dialog path the listeners or onRequestPermissionsResult
      // clear them.
      pendingType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Applies a shuffle mode to both the local playlist and the service's playlist, updates the
   * indicator, persists the mode under PLAYLIST_MODE for getSavedShuffleMode, and shows the
   * message when it is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      // The service copy is shuffled only when hasSameOrder reports that its order differs from
      // the local playlist's, or when there is no local playlist.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        // commit writes synchronously, so a following getSavedShuffleMode already sees the new
        // value.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Applies a repeat mode to the service and the local playlist, updates the indicator and stores
   * the mode name under REPEAT_MODE, which getSavedRepeatMode reads back. A null or empty message
   * shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shuffle on keeps the current icon in the accent color. Sequential and any other mode restore
   * the shuffle icon in the tint color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (indicator != null) {
      int color = tintColor;

      switch (shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
      }

      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon in the tint color, ONE_TRACK the repeat-one icon in the accent
   * color, and ALL_TRACKS the repeat icon with the accent filter applied last.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (indicator != null) {
      int color = tintColor;

      switch (repeatMode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(Audio178000.this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
      }

      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the
   * service holds this playlist, so playback of another playlist still shows play.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showingPlayingUi = (playing && isPlaylistPlaying());

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showingPlayingUi) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showingPlayingUi) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /** Returns whether the cached file with the specified name exists. */
  private boolean isCachedFileAvailable(String fileName) {
    // False when no cache service is bound or the name is null or empty; otherwise it checks
    // whether the file at the cache service's path exists.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  }

  /** Hands the specified playlist to the audio service, keeping the service's current track. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a service or a new playlist this does nothing. Without a service playlist, the new
    // one is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        // Playlist.prepare() runs before the comparisons below.
        Playlist.prepare();

        // When the service's playlist does not match the local field, the current track has to be
        // carried over. A playlist that is unrelated to the new one is left playing untouched.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int trackIndex = servicePlaylist.getCurrentIndex();

          // Keeps the service's index if the new playlist has the same item there; otherwise it
          // searches by item, then by uri. Example: service at index 4 playing X, new playlist
          // holding X at index 6, gives index 6.
          if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);

              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }

        // The new playlist inherits the service's player state before it replaces the service's
        // playlist.
        newPlaylist.playerState = audioService.getState();
      }

      // Reached without a service playlist as well, so the service always ends up holding
      // newPlaylist unless the early return was taken.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Plays the track at the specified position in the list.
   *
   * @param position is a 0-based position in the list
   */
  private void playTrack(int position) {
    // The current index moves even when nothing can be started, so the highlighted row follows the
    // tap.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter audioItemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (audioItemAdapter != null) ? audioItemAdapter.getItem(position) : null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      // The service plays the track index carried in the intent. The same intent is reused for
      // binding when no connection exists yet.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
      startService(intent);

      // the title view is looked up again when next needed
      trackTitleView = null;

      // Bind to the service if we haven't already done so
      if (! serviceBound) {
        // The connection callback refreshes the UI once bound, so the refresh only happens here
        // when already bound.
        bindRequested = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Sets the title of the currently playing track.
   * @param title is the title of the currently playing track.
   */
  private void setTrackTitle(final String title)  {
    // statusText records what the title shows. Other code compares it with the no_track text to
    // tell whether a message is on screen, and it is saved across recreation.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Sets the current time of the currently playing track.
   * @param timeText is the current time of the currently playing track.
   */
  private void setCurrentTime(final String timeText)  {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  private void setTotalTime(final String timeText)  {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }

    if (timeTotalView != null) {
      timeTotalView.setText(timeText);
    }
  }

  private void showToast(final String message)  {
    if (message != null && message.length() > 0) {
      // Null or empty messages are ignored.
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
   * Stops the blinking and forces the time visible; the blink timer is not stopped while the view
   * has not been looked up yet.
   */
  private void showTimeCurrentView() {
    if (blinkTask != null) {
      if (timeCurrentView != null) {
        blinkTask.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Asks the user to open the system write-settings screen for this package. The result arrives in
   * onActivityResult under WRITE_SETTINGS_REQUEST, while the pending fields keep the sound type
   * and track.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingType = type;
    pendingTrackIndex = position;

    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // open the system settings; callback is onActivityResult
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            break;
          }
          default:
            // cancel
            pendingType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
  }

  private boolean canWriteSettings() {
    boolean hasRequiredPermission = true;

    // Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasRequiredPermission = android.provider.Settings.System.canWrite(this);
    }

    return hasRequiredPermission;
  }

  // callback for when the user responds to the request for permission
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // An empty grantResults array, as after an interrupted request, counts as denied. Unknown
    // codes go to the superclass.
    boolean permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
    switch (requestCode) {
      case EXTERNAL_STORAGE_RINGTONE:
        if (permissionGranted) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case EXTERNAL_STORAGE_NOTIFICATION:
        if (permissionGranted) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case EXTERNAL_STORAGE_ALARM:
        if (permissionGranted) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Pending values are cleared after every result, granted or not.
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  // callback for an activity launched for a result
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        // After returning from the settings screen, the storage permission step still has to run;
        // requestRingtonePermission clears the pending values once it finishes.
        if (pendingType != -1 && pendingTrackIndex != -1) {
          // Continue setting the sound
          requestRingtonePermission(pendingType, pendingTrackIndex);
        }
      }
      else {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasTelephony() {
    String service = Context.TELEPHONY_SERVICE;
    TelephonyManager telephony = (TelephonyManager) getSystemService(service);

    // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device has
    // none.
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void setAsSound(int position, int soundType) {
    String storageState = Environment.getExternalStorageState();

    // Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
    // telephony for ringtones. Each failure shows a toast and stops.
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      AudioItem selectedItem = null;

      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          selectedItem = playlist.getItem(position);
        }

        if (selectedItem == null) {
          // Could not get audio item
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
      }
      else {
        // Could not get playlist
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

      // Live streams cannot become a sound; soundTypeName fills in the type in the message.
      if (selectedItem.type.isLive()) {
        // Cannot set a live stream to the sound
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        return;
      }
      else {
        if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
          // Cannot set a ringtone without telephony
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
      }

      // The item, the playlist folder and the RingtoneManager type go to SetRingtoneService; its
      // outcome arrives as a broadcast to SetRingtoneReceiver.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", selectedItem);
      intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
      startService(intent);
    }
    else {
      Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG);
      toast.show();
    }
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio178000_activity_title);
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /** Applies the specified color to the music controls. */
  private void applyThemeColors(int themeId) {
    // applyColors passes its titlebarResId argument in as themeId. -1 means the accent is derived
    // from the toolbar theme's primary text color, while any other value is used as the color
    // itself.
    if (themeId == -1) {
      int titlebarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (titlebarResId != 0) {
        Context themeContext = ThemeUtils.getThemedContext(this, titlebarResId);
        accentColor = ThemeUtils.getPrimaryTextColor(themeContext);
      }
    }
    else {
      accentColor = themeId;
    }

    // Tint starts equal to the accent and is replaced by the toolbar theme's secondary text color
    // when that theme attribute resolves.
    tintColor = accentColor;

    // Both lookups return 0 when the attribute is missing, which leaves the earlier values in
    // place.
    int titlebarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (titlebarResId != 0) {
      Context themeContext = ThemeUtils.getThemedContext(this, titlebarResId);
      tintColor = ThemeUtils.getSecondaryTextColor(themeContext, accentColor);
    }

    // play, pause buttons
    ImageView playButton = (ImageView) findViewById(R.id.play);

    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);

    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // status text, time current
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);

    if (trackTitleView != null) {
      trackTitleView.setTextColor(accentColor);
    }

    TextView curTimeView = (TextView) findViewById(R.id.time_current);

    if (curTimeView != null) {
      curTimeView.setTextColor(accentColor);
    }

    // previous, next
    ImageView prevButton = (ImageView) findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // shuffle, repeat
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

    // Shuffle and repeat start in the tint color; updateShuffleIndicator and updateRepeatIndicator
    // switch them to the accent when a mode is active.
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    // duration text
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);

    if (totalTimeView != null) {
      totalTimeView.setTextColor(accentColor);
    }
  }

  /**
   * Changes the theme.
   */
  @Override
  protected final void applyColors(int themeId, int titlebarResId) {
    // -1 keeps the controls' current background; any other value becomes the music controls
    // background color.
    if (themeId != -1) {
      musicControlsColor = themeId;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(musicControlsColor);
      }
    }

    applyThemeColors(titlebarResId);
  }

  @Override
  protected final boolean shouldShowAds() {
    return themeHelper.isEnabled(this, "none");
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    findViewById(R.id.contentAdLayout);
    AdManager.load();
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registers a bare playlist, built only from the key and saved modes, as the manager's current
   * playlist. It then passes the resource array ids to the manager service, which fills and saves
   * it and broadcasts PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent expanderIntent = new Intent("pro.holy.bible.king.james.Audio178000.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178000_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.key = "Audio178000/playlist_513723_552196_178000";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The manager takes its playlist from this static slot, so it must be set before the service
    // is started.
    Audio178000_PlaylistManager.setCurrentPlaylist(expander.build());

    expanderIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178000_track_files);
    expanderIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178000_track_titles);
    expanderIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178000_track_descriptions);
    expanderIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178000_track_types);
    expanderIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178000_playlist.json");
    expanderIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expanderIntent);
    // Starts the refresh progress now, or defers it until the menu exists.
    updateRefreshState();
  }

  /**
   * Sets up the controls and loads the playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Inflates the controls, wires the buttons, restores saved state, then either starts loading
    // the playlist through the manager or builds it directly from resources.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio178000_activity_title);

    // inflate controls
    ViewStub   stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      // With NO_ID as the inflated id, the inflated layout keeps its own root id, which
      // applyColors later looks up as R.id.music_controls.
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        // failed to inflate
        stub.setVisibility(View.GONE);
      }
    }

    // play

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    // pause

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // previous

    ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);

    if (prevBtn != null) {
      prevBtn.setOnClickListener(this);
    }

    // next

    ImageButton nextBtn = (ImageButton) findViewById(R.id.next);

    if (nextBtn != null) {
      nextBtn.setOnClickListener(this);
    }

    // shuffle mode

    ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleBtn != null) {
      shuffleBtn.setOnClickListener(this);
    }

    // repeat mode

    ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);

    if (repeatBtn != null) {
      repeatBtn.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean gettingTrackInfo = false;

    // A saved dialog flag or an in-flight fetch marks track info as busy, which changes the load's
    // max age below.
    if (savedInstanceState != null) {
      // Restore the track info state.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingItem != null) {
        gettingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    // The autoplay track is read only on a fresh launch, so recreation after rotation does not
    // restart playback.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NO_TRACK);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // A load or expansion is already running; its result arrives by broadcast, so only the flags
    // and the refresh progress are set here.
    if (Audio178000_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio178000_track_types, R.array.Audio178000_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio178000_PlaylistManager.isExpanding(this)) {
        updateRefreshState();
      }
    }
    else {
      // Expandable playlists are loaded from the saved JSON file by the manager; a missing result
      // leads to expansion through PLAYLIST_NOT_LOADED.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio178000_track_types, R.array.Audio178000_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        int days = 1;
        long maxAgeMillisecs = 0;

        // Max age is one day, 1 × 86,400,000 ms, unless track info is being shown or fetched, in
        // which case it stays 0.
        if (! showingTrackInfo && ! gettingTrackInfo) {
        maxAgeMillisecs = days * 86400000L; // 1 day
        }

        Intent intentForMe = new Intent("pro.holy.bible.king.james.Audio178000.PlaylistManager.action.LOAD", null, this, Audio178000_PlaylistManager.class);
        intentForMe.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178000_playlist.json");
        intentForMe.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intentForMe);
      }
      else {
        // Non-expandable playlists are built synchronously from the four resource arrays and shown
        // at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // build the playlist
        expander.key = "Audio178000/playlist_513723_552196_178000";
        expander = expander.fromResources(this, R.array.Audio178000_track_files, R.array.Audio178000_track_titles, R.array.Audio178000_track_descriptions, R.array.Audio178000_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        refreshList();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.load();

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 derives the accent color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Called when the current activity is being displayed or re-displayed
   * to the user.
   */
  @Override
  protected void onStart() {
    // Each start binds the audio service, unless already bound or pending, binds the cache service
    // and registers the three receivers. The controls are drawn right away, in their no-track
    // state until the service connects.
    super.onStart();

    // Get the player type.
    playerType = PodcastPreferences.getPlayerType(this);

    // The START action with player type 0 is sent only as the bind intent; BIND_AUTO_CREATE
    // creates the service if needed.
    if (! serviceBound && ! bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
      intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    // Connecting to the cache service starts PlaylistCacheTask.
    if (! cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // The IntentFilter lists every action that AudioServiceReceiver branches on.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
      intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
      intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
      intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("pro.holy.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("pro.holy.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("pro.holy.bible.king.james.Audio178000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("pro.holy.bible.king.james.Audio178000.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Runs before the connection arrives, so it shows the disabled, no-track state until
    // onServiceConnected refreshes it.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Ads resume on restart only for expandable playlists.
    if (playlistExpandable) {
      AdManager.resume();
    }
  }

  /**
   * Called when the activity starts interacting with the user.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Called when the activity goes into the background.
   */
  @Override
  protected void onPause() {
    // Saves the list position and track so refreshList can restore the scroll position.
    super.onPause();
    savePlaylistState();
    resumedFlag = false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Called when the activity is no longer visible.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // save the playlist
    if (playlistExpandable && ! Audio178000_PlaylistManager.isSaving(this)) {
      // Skipped while the manager is already saving, so that two saves do not run at once.
      savePlaylist();
    }

    // cancel the cache task
    if (playlistCacheTask != null) {
      // Cancelled before unbinding, since the task reads cacheService and audioService.
      playlistCacheTask.cancel(true);
      playlistCacheTask = null;
    }

    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Remove receivers
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Views are dropped so that they are looked up again after restart; blinking and refresh
    // progress are ended.
    trackTitleView = null;
    seekBar = null;
    showTimeCurrentView();
    stopRefreshAnimation();
  }

  /**
   * Called just before the activity is destroyed.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    // The pending item and service reference are dropped after any running track info task is
    // cancelled.
    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Called when the activity is being re-created due to a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being retained across a configuration change.
    resumedFlag = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the state of the activity.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys must match those read in onCreate exactly, including LastBad7Html.
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the dialog is showing and its view exists;
    // otherwise the last stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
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
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Restores the state of the activity.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Returns a reference to a shared preferences object.
   *
   * @return a SharedPreferences object.
   */
  private SharedPreferences getPrefs() {
    // A named file, separate from the per-activity getPreferences store used for list position; it
    // holds REPEAT_MODE and PLAYLIST_MODE.
    return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Returns the most recent repeat mode, defined by the user.
   *
   * @return a RepeatMode from the Playlist class.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      // Defaults to OFF when nothing is stored. Stored text that is not a RepeatMode name makes
      // valueOf throw.
      String repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
    }

    // The fallbacks to the playlist, then the service, then OFF apply only when no preferences
    // object is returned.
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
   * Returns the most recent shuffle mode, defined by the user.
   *
   * @return a ShuffleMode from the Playlist class.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      // Defaults to SEQUENTIAL; the fallbacks below run only without a preferences object.
      String shuffleModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Handle a click of a button.
   *
   * @param v is a reference to the View being clicked.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      // Play, pause and stop go to the service as intents. Previous and next either control the
      // service or just move the local cursor. Shuffle toggles and repeat cycles.
      final int id = v.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          // Play resumes at the playlist's current index, or 0 without a playlist.
          intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio178000_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio178000");
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // When the service is not on this playlist, previous and next only move the local
        // selection and redraw rows, without starting playback.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(Audio178000.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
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
            Toast.makeText(Audio178000.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shufflemode = getSavedShuffleMode();

        // Toggles from the stored mode rather than the playlist's, so the preference decides.
        if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          default:
            // do nothing
        }
      }
    }
  }

  private void savePlaylistState() {
    if (layoutManager != null) {
      // The first fully visible row is saved; -1 (no such row) is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == NO_TRACK) {
        listIndex = 0;
      }

      // getPreferences is private to this activity class; refreshList reads listIndex back from
      // it.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      // ...save the current playlist
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", listIndex);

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
   * Synchronizes the cache states of the playlist items with the audio service.
   */
  private PlaylistCacheTask playlistCacheTask;

  /**
   * Brings the cache service's entries in line with the files on disk and with the service's
   * current track. A downloaded entry with no file is marked not downloaded, a DOWNLOADED entry is
   * confirmed or reset to NONE, queued items start downloading on Wi-Fi, and stale PLAYING or
   * STREAMING marks become STOPPED. It returns whether anything changed.
   */
  final class PlaylistCacheTask extends AsyncTask {
    /**
     * Must be set before execute; the background work reads playlist, cacheService and
     * audioService through it.
     */
    Audio178000 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      if (currentPlaylist != null && activity.cacheService != null) {
        // Queued downloads start only while Wi-Fi is connected.
        boolean allowDownloads = NetworkUtils.isWifiConnected();

        if (activity.audioService != null) {
          // When the service plays another playlist, AudioItem.empty() is compared against each
          // item instead of the service's current item.
          boolean shouldPlayOrStream = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = (shouldPlayOrStream) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int numItems = activity.playlist.size();
          changed = false;

          for (int i = 0; i < numItems && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem != null) {
              String key = audioItem.uri;
              boolean isCurrentAudioItem = audioItem.isSameAs(currentItem);

              if (activity.cacheService.hasEntry(key)) {
                CacheItem cacheItem = activity.cacheService.getItem(key);

                // A downloaded entry whose file is gone is marked not downloaded. For example, a
                // file deleted outside the app flips that entry and sets changed.
                if (cacheItem.downloaded) {
                  boolean fileExists = activity.isCachedFileAvailable(key);

                  if (!fileExists) {
                    activity.cacheService.setItemDownloaded(key, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED entry without the flag is confirmed when its file exists and
                  // reset to NONE otherwise; either way the list changes.
                  boolean exists = activity.isCachedFileAvailable(key);

                  if (exists) {
                    activity.cacheService.setItemDownloaded(key, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState itemState = cacheItem.state;

                // Queued items download only on Wi-Fi, and only when cacheable and not live.
                if (allowDownloads && (itemState == CacheItem.CacheState.QUEUED)) {
                  // download the item
                  if (audioItem.isCacheable() && ! audioItem.type.isLive()) {
                    activity.cacheService.downloadFile(audioItem.uri);
                  }
                }
                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                  // If we aren't playing or streaming the item, make sure we aren't
                  // still showing it as such.
                  if (!shouldPlayOrStream || !isCurrentAudioItem) {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // If we are playing or streaming the item, always update its state.
              if (shouldPlayOrStream && isCurrentAudioItem) {
                // The current item's state is rewritten on every run while it plays or is paused,
                // so changed is true in those cases.
                if (activity.audioService.isPlaying()) {
                  CacheItem.CacheState cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  activity.cacheService.setItemStatus(key, cacheState);
                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          } // for
        }
        else {
          // Without a service, only file existence is reconciled; no downloads start and no
          // playback states change. Entries already consistent skip to the next item without
          // setting changed.
          int numItems = activity.playlist.size();
          changed = false;

          for (int i = 0; i < numItems && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem != null) {
              String key = audioItem.uri;

              if (activity.cacheService.hasEntry(key)) {
                CacheItem cacheItem = activity.cacheService.getItem(key);

                if (cacheItem.downloaded) {
                  if (activity.isCachedFileAvailable(key)) {
                    continue;
                  }

                  activity.cacheService.setItemDownloaded(key, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if (activity.isCachedFileAvailable(key)) {
                    activity.cacheService.setItemDownloaded(key, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                }

                changed = true;
              }
            }
          } // for
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      // Returns whether any entry was changed; onPostExecute uses it to decide whether to redraw.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() { }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      // Runs on the main thread and redraws the list only when not cancelled and something
      // changed.
      if (! isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  } // class

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored; each play is logged to analytics.
    if (position >= 0) {
      playTrack(position);

      // report the play event
      getEventName();
      getString(R.string.Audio178000_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio178000");
    }
  }

  /** Saves the playlist to its file. */
  private void savePlaylist() {
    Intent expanderIntent = new Intent("pro.holy.bible.king.james.Audio178000.PlaylistManager.action.SAVE", null, this, Audio178000_PlaylistManager.class);
    expanderIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178000_playlist.json");
    // The manager reads the playlist from its static slot, so it is set before the SAVE service
    // starts. The PLAYLIST_SAVED reply is ignored.
    Audio178000_PlaylistManager.setCurrentPlaylist(playlist);
    startService(expanderIntent);
  }

  /** Binds the playlist to the list, restores the scroll position and starts a pending autoplay. */
  private void refreshList() {
    // Binds the playlist to the list, restores the saved scroll position and may start a pending
    // autoplay.
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once; later calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178000));
    }
    else {
      PlaylistAdapter audioItemAdapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (audioItemAdapter != null) {
        audioItemAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      // Scrolls to the row saved by savePlaylistState, or 0.
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean useSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        // Autoplay starts only when the service is stopped, or paused on a different playlist.
        // Otherwise the request is dropped, so current playback is never interrupted.
        if (audioService.isStopped() || (audioService.isPaused() && (! useSamePlaylist))) {
          playTrack(autoPlayTrack);
        }

        // Forget which track was supposed to be auto-played
        autoPlayTrack = NO_TRACK;
      }
      else if (autoPlayPending) {
        boolean useSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && (! useSamePlaylist))) {
          playTrack(0);
        }
      }
      else {
        // Without any autoplay request there is nothing to clear.
        return;
      }

      // Done trying to autoplay.
      autoPlayPending = false;
    }
  }

  /** This is called from showDialog. */
  @Override
  protected Dialog onCreateDialog(int id) {
    // Legacy managed dialogs: id 2 shows track info and id 3 shows a progress spinner while info
    // is fetched. Both are created once per id until removeDialog, and onPrepareDialog fills or
    // starts them.
    if (id == 2) {
      LayoutInflater factory = LayoutInflater.from(this);
      // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields.
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);

      return new AlertDialog.Builder(this)
                         .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                         .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                  @Override
                                  public final void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                  }
                         })
                         .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(DialogInterface dialog) {
                             showingTrackInfo = false;
                           }
                         }).create();
    }
    else if (id == 3) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);

        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner stops the fetch and removes the dialog so the next
                    // request creates a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
        };

        dialog.setOnCancelListener(dialogCancelListener);
        return dialog;
    }
    else {
      return super.onCreateDialog(id);
    }
  }

  static private String getEventName() {
    return ("Audio").toLowerCase() + "_event";
  }

  /** Handles a click on a context menu item. */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemId = item.getItemId();

    // Each item's id is the playlist position and its group picks the action, matching
    // menu.add(group, position, ...) in onCreateItemContextMenu.
    if (itemId == -1) {
      // We clicked the header?
      return super.onContextItemSelected(item);
    }

    final int groupId = item.getGroupId();

    if (groupId == 6) {
      // Track info
      if (playlist != null) {
        // Sets pendingItem and shows dialog 3; onPrepareDialog then starts the fetch for it.
        AudioItem audioItem = playlist.getItem(itemId);

        if (audioItem != null) {
          audioItem.type.isLive();
          pendingItem = audioItem;
          showDialog(3);
        }
      }
    }
    else if (groupId == 1) {
      // Set ringtone
      if (ringtoneAllowed) {
        // Write-settings access is secured first; the storage permission step follows, then the
        // sound is set.
        if (canWriteSettings()) {
          requestRingtonePermission(EXTERNAL_STORAGE_RINGTONE, itemId);
        }
        else {
          requestWriteSettingsPermission(EXTERNAL_STORAGE_RINGTONE, itemId);
        }
      }
    }
    else if (groupId == 2) {
    // Set notification sound
    if (notificationAllowed) {
        if (canWriteSettings()) {
          requestRingtonePermission(EXTERNAL_STORAGE_NOTIFICATION, itemId);
        }
        else {
          requestWriteSettingsPermission(EXTERNAL_STORAGE_NOTIFICATION, itemId);
        }
      }
    }
    else if (groupId == 3) {
     // Set alarm sound
      if (alarmAllowed) {
        if (canWriteSettings()) {
          requestRingtonePermission(EXTERNAL_STORAGE_ALARM, itemId);
        }
        else {
          requestWriteSettingsPermission(EXTERNAL_STORAGE_ALARM, itemId);
        }
      }
    }
    else if (groupId == 4) {
      // Share
      if (shareAllowed) {
        Intent sendIntent = null;

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);

          if (audioItem != null) {
            // The text for the send intent comes from describeItem.
            String itemDescription = describeItem(audioItem);

            if (itemDescription.length() == 0) {
              itemDescription = getString(R.string.listening_to, DisplayNames.getName(Audio178000.this, listIndexDefault));
            }

            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
          }
          else {
            // Could not get audio item
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          // Could not get playlist
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (sendIntent != null) {
          startActivity(sendIntent);
        }
      }
    }
    else if (groupId == 11) {
      // Download and play
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);

        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLive()) {
          // Separate request codes keep the play and load PendingIntents from matching each other.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String itemName = audioItem.title;
          Intent startIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
          startIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
          startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

          if (currentPlaylist != null) {
            startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
          }

          startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178000_PlaylistManager.getActionPrefix());

          if (itemName != null && !itemName.isEmpty()) {
            startIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", itemName);
          }

          // The play intent carries a PendingIntent that reloads this playlist from its JSON file,
          // along with the playlist id and manager prefix.
          Intent loadIntent= Audio178000_PlaylistManager.createLoadIntent(this, "Audio178000_playlist.json");
          startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);

          if (autoPlayPendingIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }

          // With a bound cache service the download is requested directly; otherwise the same
          // request goes as a DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
          // attached.
          if (cacheService != null) {
            cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
          }
          else {
            Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
            startService(intent);
          }

          // report the play event
          getEventName();
          getString(R.string.Audio178000_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio178000");
        }
      }
    }
    else if (groupId == 12) {
      // Download
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);

        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLive()) {
          if (cacheService != null) {
            cacheService.downloadFile(audioItem.uri);
          }
          else {
            Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
    }
    else if (groupId == 13) {
      // Cancel download
      if (playlist != null && cacheService != null) {
        AudioItem audioItem = playlist.getItem(itemId);

        if (audioItem != null) {
          cacheService.cancelDownload(audioItem.uri);
        }
      }
    }
    else if (groupId == 14 || groupId == 15) {
      // Play or resume
      playTrack(itemId);

      // report the play event
      getEventName();
      getString(R.string.Audio178000_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio178000");
    }
    else if (groupId == 16) {
      // Pause
      if (audioService != null && playlist != null) {
        // Pause acts only when the service plays this playlist and this row is its current track.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
    }
    else if (groupId == 17) {
      // Stop
      if (audioService != null && playlist != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
    }
    else if (groupId == 18) {
      // Reset the progress
      if (audioService != null && playlist != null) {
        // Resetting the current track also seeks the service to 0. Other tracks only have their
        // stored progress cleared, which needs the cache service.
        boolean resetProgress = false;

        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          // Reset the playing track to its start.
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);

          if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(itemId), 0);
          }

          resetProgress = true;
        }
        else {
          if (cacheService != null) {
            // Reset a track that is not the current one.
            cacheService.setItemProgress(playlist.getUri(itemId), 0);
            resetProgress = true;
          }
        }

        if (resetProgress) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
    else if (groupId == 19) {
      // Delete
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);

        if (audioItem != null) {
          // Deletes through the bound cache service, or through a DELETE intent when it is not
          // bound.
          if (cacheService != null) {
            cacheService.deleteFile(audioItem.uri);
          }
          else {
            Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
        }
      }
    }
    else {
      return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Builds the row menu for valid positions only, always offering track info when the item
    // exists and the other actions by their flags.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        // Title for an unknown context menu.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone
      if (ringtoneAllowed && hasTelephony()) {
        // Ringtone also needs telephony, since setAsSound refuses ringtones without it.
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      // Notification
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      // Alarm
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  // Options Menu management

  /** Initializes the contents of the options menu. */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is pinned to the action bar or removed. The refresh item is kept for
    // expandable playlists and removed otherwise.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // A deferred refresh progress starts here, now that the menu item exists.
    if (needRefreshAction) {
      shareMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        updateRefreshState();
      }
    }
    else {
      shareMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The menu is finished by the superclass's createOptionsMenu.
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Handle click of options menu items.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items that set handled to false, including the shuffle ones after applying their mode, are
    // passed on to the superclass.
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;

      case R.id.refresh:
      {
        savePlaylistState();
        expandPlaylist();

        // report refresh event
        getEventName();
        getString(R.string.Audio178000_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio178000");
        Analytics.logEvent("Audio", "Refresh", null);
      }
      break;

      case R.id.share:
        {
          String nowPlaying = "";

          // Whenever the service has a track, even from another playlist, the share text uses its
          // now-playing title, plus the uri when shareable.
          if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();

            if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
              nowPlaying = getString(R.string.listening_to, title);
            }

            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null && currentItem.isShareable()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " "; // Space
              }
              nowPlaying += currentItem.uri;
            }
           }
           else if (playlist != null && playlist.getCurrentIndex() != NO_TRACK) {
            // Without a service track, the local current item is described instead.
            nowPlaying = describeItem(playlist.getCurrentItem());
          }

          // Falls back to the listening_to text built from DisplayNames.
          if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, DisplayNames.getName(Audio178000.this, listIndexDefault));
          }

          Intent sendIntent = new Intent(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
          startActivity(sendIntent);
        }
      break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Shuffle items still go to the superclass after the mode is set.
        handled = false;
      break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
      break;

      case R.id.repeat_mode_all:
        // Repeat items need a playlist; without one they go to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
      break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
      break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
      break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      break;

      default:
        handled = false;
    }

    if (! handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }

      return false;
    }

    return true;
  }

  /** Checks the current shuffle and repeat modes in the options menu. */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu item matching the stored shuffle mode, and then the one matching the
    // stored repeat mode, with OFF as default.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();

      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();

      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int checkedId = R.id.repeat_mode_off;

        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem checkedItem = subMenu.findItem(checkedId);

        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /** Starts the progress of the refresh action, or remembers to start it once the action exists. */
  private void updateRefreshState() {
    // Expands the refresh item's action view when it exists; otherwise it records that this must
    // happen once the menu is created.
    if (shareMenuItem != null) {
      MenuItemCompat.expandActionView(shareMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /** Stops the progress of the refresh action. */
  private void stopRefreshAnimation() {
    // Collapses the refresh item's action view if present and clears any deferred start.
    if (shareMenuItem != null) {
      MenuItemCompat.collapseActionView(shareMenuItem);
    }

    startProgressWhenReady = false;
  }

  /** Returns whether the audio service is using this activity's playlist. */
  private boolean isPlaylistPlaying() {
    // True whenever the service holds this playlist, whatever its playback state.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /** Updates the seek bar, times, title and buttons from the audio service. */
  private void refreshPlaybackUi() {
    // Looked up on every call, since onStop nulls it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The service's title replaces the current text only when no other message is showing.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int audioPosition = audioService.getPosition();
          String timeText;

          // A position of -1 means none is known; the bar and time show 0.
          if (audioPosition != -1) {
            seekBar.setProgress(audioPosition);
            timeText = TimeFormat.format(audioPosition);
          }
          else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }

          setCurrentTime(timeText);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

          // Starts the once-per-second progress updates while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // User drags seek the service only while it holds this playlist; the time label follows
        // the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }

              setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) { }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) { }
        });

        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      // Service absent or on another playlist: controls are reset to the disabled no-track state
      // and rows redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      showTimeCurrentView();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Handles preparations for opening a dialog.
   *
   * @param id is the dialog's identifier.
   * @param d is the dialog being prepared.
   */
  @Override
  protected void onPrepareDialog (int id, Dialog d) {
    super.onPrepareDialog(id, d);

    // Fills dialog 2 from the trackInfo fields, hiding the heading, line and text for each empty
    // section. Dialog 3 starts fetching info for pendingItem.
    if (id == 2) {
      // Nothing is filled unless the dialog is meant to be showing and its view exists.
      if (! showingTrackInfo || trackInfoView == null) {
        return;
      }

      TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

      if (textView != null) {
        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
      }

      // Artist
      View artistLabelView = (View) trackInfoView.findViewById(R.id.artist_heading);
      View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

      // Artist, album, year, stream metadata and description each follow the same show-or-hide
      // pattern.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        // show the ui
        if (artistLabelView != null) {
          artistLabelView.setVisibility(View.VISIBLE);
        }

        if (artistLineView != null) {
          artistLineView.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        // hide the ui
        if (artistLabelView != null) {
          artistLabelView.setVisibility(View.GONE);
        }

        if (artistLineView != null) {
          artistLineView.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      // Album
      View albumLabelView = (View) trackInfoView.findViewById(R.id.album_heading);
      View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        // show the ui
        if (albumLabelView != null) {
          albumLabelView.setVisibility(View.VISIBLE);
        }

        if (albumLineView != null) {
          albumLineView.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        // hide the ui
        if (albumLabelView != null) {
          albumLabelView.setVisibility(View.GONE);
        }

        if (albumLineView != null) {
          albumLineView.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      // Year
      View yearLabelView = (View) trackInfoView.findViewById(R.id.year_heading);
      View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        // show the ui
        if (yearLabelView != null) {
          yearLabelView.setVisibility(View.VISIBLE);
        }

        if (yearLineView != null) {
          yearLineView.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        // hide the ui
        if (yearLabelView != null) {
          yearLabelView.setVisibility(View.GONE);
        }

        if (yearLineView != null) {
          yearLineView.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      // Shoutcast metadata
      View shoutcastLabelView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        // show the ui
        if (shoutcastLabelView != null) {
          shoutcastLabelView.setVisibility(View.VISIBLE);
        }

        if (shoutcastLineView != null) {
          shoutcastLineView.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        // hide the ui
        if (shoutcastLabelView != null) {
          shoutcastLabelView.setVisibility(View.GONE);
        }

        if (shoutcastLineView != null) {
          shoutcastLineView.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      // Description
      View descriptionLabelView = (View) trackInfoView.findViewById(R.id.description_heading);
      View descriptionLineView = (View) trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        // show the ui
        if (descriptionLabelView != null) {
          descriptionLabelView.setVisibility(View.VISIBLE);
        }

        if (descriptionLineView != null) {
          descriptionLineView.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null) {
            // Posted so the saved scroll offset is applied after the description has been laid
            // out.
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }

        }
      }
      else {
        // hide the ui
        if (descriptionLabelView != null) {
          descriptionLabelView.setVisibility(View.GONE);
        }

        if (descriptionLineView != null) {
          descriptionLineView.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      // Live streams use StreamInfoTask and other items use TrackInfoTask; each result ends in
      // showTrackInfo.
      if (pendingItem != null) {
        final AudioItem audioItem = pendingItem;

        if (audioItem.type.isLive()) {
          // A stream whose uri equals lastBadHtml already failed, so its info is shown without
          // fetching again.
          if (! isNewBadHtml(audioItem.uri)) {
            // the page is already known to be bad, so show the item without metadata
            showTrackInfo(audioItem, StreamMetadata.empty());
          }
          else {
            pendingItem = audioItem;

            StreamInfoTask.ResultListener streamHandler = new StreamInfoTask.ResultListener() {

              @Override
              public void onResult(StreamMetadata metadata) {
                showTrackInfo(audioItem, metadata);
              }

              public void onStreamInfoCancel() {
                // do nothing
              }

              public void onStreamInfoFailed() {
                lastBadHtml = audioItem.uri;
                showTrackInfo(audioItem, StreamMetadata.empty());
              }
            };

            StreamInfoTask task = new StreamInfoTask(streamHandler);
            trackInfoTask = task;
            task.execute(audioItem.uri);
          }
        }
        else {
          pendingItem = audioItem;

          // Successful results go to Audio178000TrackInfoListener; failures show the item without
          // metadata.
          TrackInfoListener infoHandler = new TrackInfoListener() {

            @Override
            public void onTrackInfo(TrackMetadata metadata) {
              pendingItem = null;
              new Audio178000TrackInfoListener(Audio178000.this, audioItem).onTrackInfo(metadata);
            }

            public void onAssetInfoCancel() {
              // do nothing
            }

            public void onAssetInfoFailed() {
              showTrackInfo(audioItem, StreamMetadata.empty());
            }
          };

          // Assets are opened from the app's assets, prefixed with the playlist folder; other
          // items are fetched by uri.
          if (audioItem.isAsset()) {
            TrackInfoTask task = new TrackInfoTask(infoHandler);
            trackInfoTask = task;

            try {
              String fileUrl = audioItem.uri;
              String folder = (playlist != null) ? playlist.folder : null;

              // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
              // uses the uri alone.
              if (folder != null && ! "".equals(folder)) {
                fileUrl = folder + "/" + audioItem.uri;
              }

              AssetFileDescriptor afd = getAssets().openFd(fileUrl);
              task.execute(afd);
            }
            catch (IOException ex) {
              ex.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;

              // Posted so the spinner is removed after onPrepareDialog returns.
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          } // if this is an asset
          else {
            TrackInfoTask task = new TrackInfoTask(infoHandler);
            trackInfoTask = task;
            task.execute(audioItem.uri);
          }
        } // if this is a stream
      } // if there is an item
      else {
        // Without a pending item there is nothing to fetch; the spinner is removed and the error
        // logged.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        }

        // report the info event
        Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
    // Clears the fetch state, then on the handler removes the spinner, fills the trackInfo fields
    // and shows dialog 2, which onPrepareDialog populates.
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);

          String shoutcastMetadata;

          // Null or empty metadata shows only the item title and no stream section.
          if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            shoutcastMetadata = "";
          }
          else {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line, for example "Station", an
            // empty line, then "Song".
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (audioItem.title + newline + newline + metadata.getSongTitle()) : audioItem.title;
            // Five lines: online or offline status, then current and unique listeners, peak,
            // maximum and bitrate.
            shoutcastMetadata = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                      + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                      + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                      + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                      + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
          }

          trackInfoShoutcast = shoutcastMetadata;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // The analytics label comes from isNewBadHtml, and a failed stream fetch has already
          // stored its uri in lastBadHtml.
          showDialog(2);

          // report the info event
          Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  private boolean isNewBadHtml(String html) {
    // True for any non-null uri other than the last failed one; null gives false.
    return (html != null) && ! html.equals(lastBadHtml);
  }
}
