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

public class Audio177981 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean showIntro = true;

  /**
   * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
   * whether ads are enabled for the key "none".
   */
  private static AndromoActivity.AdHelper adGate = new AndromoActivity.AdHelper();
  private LocalBroadcastManager broadcastManager;
  /**
   * Created each time the cache service connects and cancelled and cleared in onStop, so at most
   * one sync started by this activity is tracked at a time.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog's description. onSaveInstanceState captures it
   * while the dialog is up, and onPrepareDialog scrolls back to it after the description text is
   * set, so a rotation keeps the reader's place.
   */
  int infoScrollY;
  /**
   * Texts shown by the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog reads
   * them, and they are saved and restored through the instance bundle. A null or empty field hides
   * its heading, divider line and text view.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
   * parcelable, so a recreated activity finds it in onCreate and treats the info as still being
   * shown; onPrepareDialog for dialog 3 starts the fetch from it.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch, kept so that cancelling the progress dialog or destroying the activity
   * can cancel it; showTrackInfo clears it when a result arrives.
   */
  TrackInfoTask loadTask;
  /**
   * Compared with a track's URI by isNewBadHtml and restored from the saved bundle under
   * "LastBad7Html"; volatile, so a value written on one thread is seen by another without locking.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources describe a playlist that the playlist manager must expand; such
   * a playlist is loaded from and saved to a JSON file, the refresh action is offered, and onStop
   * saves it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts playing at the first point where both the playlist and the audio
   * service are available; every path that acts on it also clears it.
   */
  private boolean needsPlaylistRefresh;
  private boolean retainingConfig;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * Passed to DisplayNames.getName to build the fallback share text when no track text is
   * available.
   */
  int stationIndex = -1;
  /**
   * Keep a ringtone request alive across permission dialogs and the system write settings screen.
   * The code is the context menu group (1 ringtone, 2 notification, 3 alarm) and
   * pendingRingtoneType holds the playlist position of the chosen track; both are -1 when nothing
   * is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  private PlayerType playbackStream = PlayerType.STREAM;
  private Toast toast = null;
  /** Color of the player controls and of the shuffle and repeat indicators when they are on. */
  private int activeColor = 0xdfffffff;
  /** Color of the shuffle and repeat indicators when they are off. */
  private int inactiveColor = 0xdfffffff;

  /**
   * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested keeps
   * onStart from issuing a second bindService while one is already pending; onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Taken from the binder on connect and cleared in onDestroy; code throughout checks it for null
   * before use.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;

  private int controlsColor;
  /**
   * Decide which context menu entries are added and which selected actions are carried out; with
   * these initial values only sharing is enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareInMenu = true;

  /**
   * refreshMenuItem exists only after onCreateOptionsMenu and only for expandable playlists.
   * refreshSpinning records a spinner start asked for before that item existed, and is saved
   * across rotation so the spinner can resume.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean needRefreshAction;
  /**
   * Last text passed to setTrackTitle; several paths compare it with the no-track string to decide
   * whether a title may be overwritten or cleared.
   */
  private String statusText;

  private boolean blinkVisible = false;
  /**
   * Built on the thread that constructs the activity, the main thread, so runnables posted to it
   * may touch views.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Each receiver is non-null exactly while it is registered with the local broadcast manager,
   * between onStart and onStop.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Views looked up lazily on first use; onStop drops titleView and seekBar so the next use looks
   * them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private boolean cacheBound;
  private CacheRequest connectionHolder;
  private Playlist playlist;
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played once
   * both the playlist and the audio service are ready and then reset, so it plays at most once.
   */
  private int autoPlayTrack = -1;
  boolean showingTrackInfo;

  /**
   * Binding callbacks for AudioService. On connect the activity refreshes its controls and
   * reconciles its playlist with the service's before acting on any pending auto-play request.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Refresh first, then start the blinking time display if the service is paused on this very
      // playlist.
      updatePlaybackUi();
      if ((audioService != null) && isPlayingPlaylist()
          && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        // Make sure that the audio service and the activity are talking about the same playlist.
        Playlist svcPlaylist = audioService.getPlaylist();
        if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
          // The service doesn't have a playlist, or it does have one but it's got no tracks. So
          // we'll give the service our playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else {
          // The service has a playlist, and it's got tracks. Replace the activity's playlist with
          // the service's playlist.
          if (playlist.isSamePlaylist(svcPlaylist)) {
            playlist = svcPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(svcPlaylist);
            }
          }
        }

        // A track asked for by the launching intent wins over the refresh flag; both are cleared
        // here so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsPlaylistRefresh = false;
        } else if (needsPlaylistRefresh) {
          playTrack(0);
          needsPlaylistRefresh = false;
        }
      }

      // The icons show the modes stored in preferences, not what the service reports.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
  };

  /**
   * Binding callbacks for AudioCacheService. On connect the service is switched to the shared
   * cache file, this screen's own cache file is merged into it, and a CacheSyncTask is started
   * with a back reference to this activity.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      connectionHolder = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.switchTo("audio_cache.dat");
      cacheService.loadAndMerge("Audio177981_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio177981.this;
      cacheSyncTask.execute();
    }
  };

  /**
   * Each tick flips the current-time view between visible and invisible, which shows a paused
   * state; stopTitleBlink stops it and forces the view visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position and reschedules itself through the seek bar once a second while the
   * service is playing. It stops by itself when playback stops or the seek bar is gone; a position
   * of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if ((audioService != null)) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Before Android 6.0 the write settings permission is granted at install time, so only on M and
   * later is Settings.System.canWrite consulted.
   */
  private boolean canWriteSettings() {
    boolean settings = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      settings = Settings.System.canWrite(this);
    }

    return settings;
  }

  /**
   * A missing TelephonyManager counts as having telephony, so only a device that reports
   * PHONE_TYPE_NONE is refused when setting a ringtone or offered no ringtone menu entry.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expands the refresh item's action view when the menu already exists; otherwise it sets
   * refreshSpinning so onCreateOptionsMenu starts the spinner once the item is found. After a real
   * start the flag is false.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Collapses the spinner if the menu item exists and in every case clears the deferred request.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  /**
   * Re-syncs the seek bar, both time labels, the title and the play/pause buttons with the
   * service. When the service is not playing this playlist everything resets to 0:00 with the
   * no-track title and the list is redrawn. Nothing happens when the layout has no seek bar.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);

          // The title is replaced only when no title view is cached yet, nothing was set, or it
          // still shows the no-track text, so a title already set from a broadcast is kept.
          if ((titleView == null) || (statusText == null) ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormat.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // Starts the once-a-second poll only while playing; progressUpdater then keeps
          // rescheduling itself.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A fresh listener is set on each refresh. Only drags by the user seek, and only while the
        // service plays this playlist, but the current-time label follows the thumb in either
        // case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        // playlistView is assigned in onCreate, before any path that reaches this point.
        RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Ignores null or empty text. One Toast is created and reused, so a new message replaces the one
   * on screen instead of queuing behind it.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Sets the shuffle mode, stores it and shows the given text, if any.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
    Playlist svcPlaylist;

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }
    else {
      svcPlaylist = null;
    }

    if (svcPlaylist != null) {
        svcPlaylist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
          // The activity's list was shuffled just above; if the service's list already has the
          // same order it is left alone, so the two lists do not end up in different orders. With
          // no activity playlist the service's list is always shuffled.
          boolean shouldShuffle = playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true;
          if (shouldShuffle) {
            svcPlaylist.shuffle();
          }
        }
      }

    updateShuffleIcon(shuffleMode);

    // Stored under PLAYLIST_MODE with a synchronous commit, so getShuffleMode reads the new value
    // at once.
    SharedPreferences sharedPrefs = getAppPreferences();
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((text != null) && (text.length() > 0)) {
      showToast(text);
    }
  }

  /**
   * Builds the "listening to" text for the given track, with its album, artist and year when known.
   */
  private String describeNowPlaying(AudioItem item) {
    String nowPlaying = "";

    if (item != null) {
      String trackText = item.title;
      if ((trackText != null) && (trackText.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        // Extras go in parentheses in the order album, artist, year, comma separated. For title
        // "Track 1", album "Live", no artist and no year the text becomes "Track 1 (Live)"; with
        // artist "Choir" as well it becomes "Track 1 (Live, Choir)".
        if (haveAlbum || haveArtist || haveYear) {
          trackText += " (";
          if (haveAlbum) {
            trackText += album;
            if (haveArtist) {
              trackText += ", " + artist;
            }
            if (haveYear) {
              trackText += ", " + year;
            }
          } else if (haveArtist) {
            trackText += artist;
            if (haveYear) {
              trackText += ", " + year;
            }
          } else if (haveYear) {
            trackText += year;
          }

          trackText += ")";
        }

        // A shareable item also gets its URI appended after a space.
        if (item.isShareable()) {
          if (trackText.length() > 0) {
            trackText += " ";
          }
          trackText += item.uri;
        }

        nowPlaying = trackText;
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          nowPlaying = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * SHUFFLE keeps the current drawable and only switches to activeColor; SEQUENTIAL and any other
   * mode restore the shuffle drawable in inactiveColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (buttonView != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;

        case SHUFFLE:
          color = activeColor;
          break;

        default:
          buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the repeat mode, stores it and shows the given text, if any.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    // Unlike shuffle, the service gets the repeat mode through its own setter rather than a field
    // on its playlist.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences sharedPrefs = getAppPreferences();
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((text != null) && (text.length() > 0)) {
      showToast(text);
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable
   * and are told apart by inactiveColor versus activeColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color = 0;
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;

        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pause is shown only when asked for and the service is playing this playlist; otherwise play is
   * shown. The two buttons swap visibility, so at most one of them is visible.
   */
  private void updatePlayPauseButtons(boolean showPause) {
    boolean showPauseButton = showPause && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Result handler for an info fetch. The dialog work is posted to mainHandler so it runs on the
   * main thread whichever thread delivers the result; it closes the progress dialog (3), fills the
   * trackInfo fields and opens the info dialog (2). Artist, album and year are cleared here and
   * the scroll offset reset to the top.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    loadTask = null;
    pendingItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String shoutcast = "";
          trackInfoTitle = item.title;
          // For a stream with real metadata, the song title is added under the track title after a
          // blank line, and the online state, listener counts and bitrate form the shoutcast
          // section; otherwise that section stays empty and onPrepareDialog hides it.
          if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");

            String text = metadata.getSongTitle();
            if (text.length() > 0) {
              trackInfoTitle += newline + newline + metadata.getSongTitle();
            }

            shoutcast = getString(
                metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                newline +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                newline +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                newline +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                newline +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          }

          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          infoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * type is the context menu group (1 ringtone, 2 notification, 3 alarm) and is also used as the
   * permission request code, so onRequestPermissionsResult maps it back to a RingtoneManager type.
   * With storage permission already granted the sound is set at once and the pending pair cleared;
   * otherwise a rationale may be shown first, and the pair is kept for the result callback.
   */
  private void requestRingtonePermission(int type, int position) {
    pendingRequestCode = type;
    pendingRingtoneType = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // default shares the negative branch, so any button other than yes cancels the
                  // pending request.
                  default:
                  case DialogInterface.BUTTON_NEGATIVE:
                    // User cancelled.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat
                        .requestPermissions(Audio177981.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            pendingRequestCode);
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
        return;
      }
      // The request code is the menu group; the pending pair set above tells the callback which
      // track to use.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          type);
      return;
    }

    switch (type) {
      case 1:
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Asks before opening the system screen where the user can let this package modify system
   * settings. The screen returns with request code 50, and onActivityResult then resumes
   * requestRingtonePermission with the stored pair if the permission has been granted.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingRequestCode = type;
    pendingRingtoneType = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              default:
              case DialogInterface.BUTTON_NEGATIVE:
                // User cancelled.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The data URI names this app's own package so the settings screen opens on its
                // entry.
                intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                startActivityForResult(intent, 50);
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Marks the position current, hands the whole playlist to the service and sends a play intent
   * carrying the index. Nothing happens when the adapter has no item at that position or there is
   * no service reference. titleView is reset so the next setTrackTitle looks the view up again.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
      startService(intent);
      titleView = null;

      // A reference can outlive the binding after a disconnect, so the service is bound again;
      // when already bound the controls are refreshed at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * statusText is recorded even when the title view cannot be found, so saved state and later
   * comparisons still see the latest title.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist and the item at position
   * exist, that the item is not a live stream and that a ringtone is only set on a device with
   * telephony; each failure shows a long toast. The work itself is handed to SetRingtoneService
   * with the item, the playlist's folder and the RingtoneManager type.
   */
  private void setAsRingtone(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item;

      if (playlist != null) {
        item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager constants are accepted; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int stringId;
    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringId);
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Publishes an empty playlist with this screen's key, current modes and owner class through the
   * manager's static slot, then asks the manager service to fill it from the four track resource
   * arrays and save the result to the JSON file. The manager answers with PLAYLIST_EXPANDED or an
   * ERROR broadcast, both of which stop the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("pro.holy.bible.king.james.Audio177981.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio177981_PlaylistManager.class);

    Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
    loader.key = "Audio177981/playlist_513723_552196_177981";
    loader.loadMode = Playlist.LoadMode.AUTOMATIC;
    loader.shuffleMode = getShuffleMode();
    loader.repeatMode = getRepeatMode();
    loader.ownerClassName = getClass().getName();

    Playlist emptyList = loader.build();

    Audio177981_PlaylistManager.setCurrentPlaylist(emptyList);
    intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio177981_track_files);
    intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio177981_track_titles);
    intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio177981_track_descriptions);
    intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio177981_track_types);
    intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177981_playlist.json");
    intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshSpinner();
  }

  /**
   * Creates the adapter on first use or swaps the current playlist into the existing one, restores
   * the scroll position saved by saveListPosition, then may start playback for a pending auto-play
   * or refresh request.
   */
  private void refreshPlaylistView() {
    if (playlistView == null) {
      return;
    }

    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this, this,
          this, playlist, R.layout.audio_list_row_audio177981));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int firstItem = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstItem);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        // Only play the track if the activity has a different playlist than the
        // service.
        Playlist svcPlaylist = audioService.getPlaylist();
        boolean plistMatch = playlist.isSamePlaylist(svcPlaylist);

        // Playback starts only when the service is stopped, or paused on another playlist, so a
        // session playing or paused on this list is not restarted. The pending request is cleared
        // either way.
        if (audioService.isStopped() || (audioService.isPaused() && !plistMatch)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        needsPlaylistRefresh = false;
      } else if (needsPlaylistRefresh) {
        Playlist svcPlaylist = audioService.getPlaylist();
        boolean plistMatch = playlist.isSamePlaylist(svcPlaylist);

        if (audioService.isStopped() || (audioService.isPaused() && !plistMatch)) {
          playTrack(0);
        }
        needsPlaylistRefresh = false;
      }
    }
  }

  /**
   * Opens preferences by a fixed name rather than through getPreferences, so the stored shuffle
   * and repeat modes are shared with any activity that opens the same file.
   */
  private SharedPreferences getAppPreferences() {
    return this.getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored value wins. Because the lookup supplies SEQUENTIAL as its default and valueOf never
   * returns null, the playlist, service and SEQUENTIAL fallbacks below apply only when no
   * preferences object is returned; a stored name that is not a mode makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
          "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Same lookup as getShuffleMode, with REPEAT_MODE as the key and OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
          "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
   * private preferences along with the player state and current track; refreshPlaylistView reads
   * listIndex back to restore the scroll position.
   */
  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }

    int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstItem == RecyclerView.NO_POSITION) {
      firstItem = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putInt("listIndex", firstItem);
        if (playlist != null) {
          prefsEditor.putString("playerState", playlist.playerState.name());
          prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        prefsEditor.commit();
      }
    }
  }

  /**
   * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null every
   * non-null value passes.
   */
  private boolean isNewBadHtml(String html) {
    return (html != null) && !html.equals(lastBadHtml);
  }

  /**
   * Maps a track URI to the cache service's file path and checks the file on disk; false when the
   * cache service is not bound or the path is null or empty.
   */
  private boolean cachedFileExists(String path) {
    return (cacheService != null) && (path != null) && (path.length() > 0)
        && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * Yes and no both go to the same click listener, which tells them apart by its which argument;
   * dismissing with back or a tap outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, clickListener)
        .setNegativeButton(android.R.string.no, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Only when both exist, so a blink running without a time view keeps running.
   */
  private void stopTitleBlink() {
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Central guard for the controls: true only when a service is present and holds a playlist that
   * isSamePlaylist judges the same as this one. Broadcasts from the service and the prev/next
   * buttons are routed by it.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track when the
   * service is playing another copy of the same playlist.
   */
  private void applyPlaylist(Playlist newPlaylist) {
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }

    Playlist oldPlaylist = audioService.getPlaylist();
    if (oldPlaylist != null) {
      Playlist.prepare();
      // When the service's list matches the activity's current one, the new list is handed over
      // without re-mapping its index. Otherwise it is handed over only if the service holds the
      // same playlist; a different playlist returns early so the service keeps what it plays.
      if (!oldPlaylist.matches(playlist)) {
        if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        // The old index is trusted only if the new list holds the service's current item there;
        // otherwise the item is searched by identity, then by URI. Example: the service is at
        // index 4 on track X and in the new list X sits at 2, so index 2 becomes current.
        int trackIndex = oldPlaylist.getCurrentIndex();
        if ((trackIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            trackIndex = newPlaylist.indexOf(currentItem);
            if (trackIndex == -1) {
              trackIndex = newPlaylist.indexOfUri(currentItem.uri);
            }
          } else {
            trackIndex = -1;
          }
        }

        // An index of -1 or beyond the end leaves the new list's current index as it was.
        if (newPlaylist.isValidIndex(trackIndex)) {
          newPlaylist.setCurrentIndex(trackIndex);
        }
      }
      newPlaylist.playerState = audioService.getState();
    }

    // Reached when the service had no playlist or after the index was carried over; startIndex is
    // reset on every hand-over.
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  /**
   * A color of -1 means none was supplied: the controls background then keeps its color, and
   * applyThemeColors derives the text color from the toolbar theme.
   */
  @Override
  protected void applyColors(int color, int textColor) {
    if (color != -1) {
      controlsColor = color;

      LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsView != null) {
        controlsView.setBackgroundColor(controlsColor);
      }
    }

    applyThemeColors(textColor);
  }

  /**
   * activeColor comes from the argument or, for -1, from the toolbar theme's primary text color.
   * inactiveColor starts as activeColor and becomes the theme's secondary text color when a
   * toolbar theme exists. Shuffle and repeat are painted inactive here until updateShuffleIcon and
   * updateRepeatIcon repaint them.
   */
  private void applyThemeColors(int textColor) {
    if (textColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      activeColor = textColor;
    }

    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Group ids encode the action and item ids carry the playlist position, which
   * onContextItemSelected reads back. The track info entry is offered only when an item exists,
   * and the ringtone entry also needs telephony. Invalid positions add nothing.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasTelephony()) {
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
  public String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityType() {
    return "Audio";
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row no longer bound to data, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getString(R.string.Audio177981_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio177981");
  }

  @Override
  protected String getActivityTitle() {
    return getString(R.string.Audio177981_activity_title);
  }

  @Override
  protected boolean shouldShowAds() {
    return adGate.isEnabled(this, "none");
  }

  @Override
  protected void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void loadAds() {
    super.loadAds();
    findViewById(R.id.contentAdLayout);
    AdManager.load();
  }

  /**
   * The item id holds the playlist position and the group id the action; an id of -1 or an unknown
   * group goes to the superclass. Groups 1 to 4 and 6 match the entries built in
   * onCreateItemContextMenu; groups 11 to 19 cover download and play, download, cancel download,
   * play, pause, stop, rewind and delete.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return (super.onContextItemSelected(item));
    }

    int itemId = item.getGroupId();
    switch (itemId) {
      case 1:
        if (ringtoneAllowed) {
          // Setting a sound needs write settings first; without it the system settings screen is
          // opened and the request resumes from onActivityResult.
          if (canWriteSettings()) {
            requestRingtonePermission(1, index);
          }
          else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, index);
          }
          else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, index);
          }
          else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      case 4:
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String nowPlaying = describeNowPlaying(audioItem);
              // Falls back to naming the station when no track text could be built.
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, DisplayNames.getName(this, stationIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if ((audioItem != null)) {
            audioItem.type.isLive();
            // The chosen item is remembered and the progress dialog opened; onPrepareDialog for
            // dialog 3 then starts the info fetch for it.
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          // Download, then play when done: a PendingIntent wraps a PLAY intent for this track with
          // the playlist id and manager prefix, plus a nested PendingIntent that reloads the
          // playlist from its JSON file. It goes to the bound cache service, or to a DOWNLOAD
          // start intent when the service is not bound. Each PendingIntent gets its own request
          // code from RequestCodes.
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
            final boolean autoPlay = true;
            int requestCode = RequestCodes.next();
            Playlist trackList = playlist;
            String trackTitle = audioItem.title;

            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.PLAY",
                    null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            if (trackList != null) {
              intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", trackList.id);
            }
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio177981_PlaylistManager.getIntentPrefix());
            if ((trackTitle != null) && !trackTitle.isEmpty()) {
              intent.putExtra("pro.holy.bible.king.james.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Audio177981_PlaylistManager.createLoadIntent(this,
                "Audio177981_playlist.json");
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

            if (pendingIntent != null) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri,
                        false, true, pendingIntent);
              } else {
                intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", autoPlay);
                intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT",
                        pendingIntent);
                startService(intent);
              }
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
              return true;
            }

            getEventName();
            getString(R.string.Audio177981_activity_title);
            Analytics.logEvent("Audio",
                    "Play", "Audio177981");
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          // Download only: the same checks as above, but no play intent and AUTOPLAY set to false
          // in the start-intent path.
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.uri);
            } else {
              boolean autoPlay = false;
              Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                  this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
              intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", autoPlay);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        if ((playlist != null) && (cacheService != null)) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(index);
        getEventName();
        getString(R.string.Audio177981_activity_title);
        Analytics.logEvent("Audio",
            "Play", "Audio177981");
        break;
      case 16:
        // Pause and stop act only on the row that is current in this playlist while the service
        // holds the same playlist; other rows are ignored.
        if ((audioService != null) && (playlist != null)) {
          Playlist svcPlaylist = audioService.getPlaylist();
          if (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null)) {
          Playlist svcPlaylist = audioService.getPlaylist();
          if (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 18:
        // Rewinds the service to 0 when the row is the current track of the playing playlist, and
        // in every case with a cache service resets the stored progress for the row's URI; the
        // list redraws only when one of these happened.
        if ((audioService != null) && (playlist != null)) {
          boolean handled = false;
          Playlist svcPlaylist = audioService.getPlaylist();
          if (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(index), 0);
            }
            handled = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(index), 0);
            handled = true;
          }

          if (handled) {
            RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Removes the cached file through the bound cache service, or through a DELETE start
        // intent when it is not bound.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if ((audioItem != null)) {
            if (cacheService != null) {
              cacheService.deleteFile(audioItem.uri);
            }
            else {
              Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null,
                  this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return (super.onContextItemSelected(item));
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio177981_activity_title);

    // Inflates the music controls into the stub; with NO_ID the inflated view keeps the id from
    // its own layout, which later findViewById calls for the controls rely on.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    playlistView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells the RecyclerView that content changes do not resize it, so updates skip a
    // full layout pass.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    boolean showingFromIcon = false;
    // Restores track info and refresh state after recreation; a fetch that was in progress counts
    // as showing info, which later forces a fresh playlist load.
    if (savedInstanceState != null) {
      showingFromIcon = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingFromIcon;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        showingFromIcon = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // AutoPlayTrack is read only on a fresh launch, so a rotation does not start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    needsPlaylistRefresh = false;

    // If the manager is not already loading, an expandable playlist is loaded by the manager
    // service from its JSON file, while a fixed one is built at once from the resource arrays.
    // maxAge is 86400000 ms, that is 24 hours, or 0 while track info is shown or being fetched.
    if (!Audio177981_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio177981_track_types,
          R.array.Audio177981_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        long maxAge = (showingTrackInfo || showingFromIcon) ? 0 : 86400000L;

        Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177981.PlaylistManager.action.LOAD", null, this,
            Audio177981_PlaylistManager.class);
        loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177981_playlist.json");
        loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      } else {
        Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
        loader.key = "Audio177981/playlist_513723_552196_177981";
        Playlist.PlaylistExpander filled = loader.fromResources(this, R.array.Audio177981_track_files,
            R.array.Audio177981_track_titles,
            R.array.Audio177981_track_descriptions,
            R.array.Audio177981_track_types);
        filled.loadMode = Playlist.LoadMode.AUTOMATIC;
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = getRepeatMode();
        filled.ownerClassName = getClass().getName();

        playlist = filled.build();

        refreshPlaylistView();
      }
    } else {
      // A load is already running and its result will arrive through the playlist receiver; a
      // fresh start only recomputes expandability, and a running expansion restarts the spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio177981_track_types,
            R.array.Audio177981_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio177981_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.load();

    // Rotation of the default display, recorded once at creation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info in a view kept in trackInfoView so onPrepareDialog can fill it;
   * dismissing it by button or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
   * progress dialog whose cancel stops a running fetch and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);

        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                }).
                create();

      case 3:
        ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (loadTask != null) {
              loadTask.cancel(true);
              loadTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        return progDialog;

      default:
        return (super.onCreateDialog(id));
    }
  }

  /**
   * Share is pinned to the action bar with its icon or removed when disabled. The refresh item is
   * kept only for expandable playlists, and a spinner requested before the menu existed is started
   * now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareInMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Items whose case sets handled fall through to return true; shuffle items and repeat items
   * without a playlist leave it false, so the superclass also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding so the refreshed list can return to it.
        saveListPosition();
        expandPlaylist();

        getEventName();
        getString(R.string.Audio177981_activity_title);
        Analytics.logEvent("Audio",
            "Refresh", "Audio177981");
        Analytics.logEvent("Audio", "Refresh", null);
        handled = true;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.share: {
        String trackText = "";
        // Prefers the service's now-playing text plus the URI of a shareable current item, then
        // the activity's current item, and finally the station name when no text could be built.
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            trackText = getString(R.string.listening_to, title);
          }
          AudioItem trackInfo = audioService.getCurrentItem();
          if (trackInfo != null && trackInfo.isShareable()) {
            if (trackText.length() > 0) {
              trackText += " ";
            }
            trackText += trackInfo.uri;
          }
        } else if (playlist != null) {
          int index = playlist.getCurrentIndex();
          if (index != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            trackText = describeNowPlaying(audioItem);
          }
        }

        if (trackText.length() == 0) {
          trackText = getString(R.string.listening_to, DisplayNames.getName(this, stationIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
        startActivity(shareIntent);
      }
      handled = true;
      break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      else {
        return false;
      }
    }

    return true;
  }

  /**
   * Code 50 is the return from the write settings screen; a pending ringtone request continues
   * only if the permission was granted, and is dropped otherwise.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        boolean settings = canWriteSettings();
        if (settings) {
          if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
            requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
          }
        } else {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Request codes 1 to 3 are the context menu groups; a denial does nothing further, and the
   * pending pair is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    switch (view.getId()) {
      // Gives the service this playlist and plays its current index, or 0 without a playlist.
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", currentTrack);
          intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getString(R.string.Audio177981_activity_title);
          Analytics.logEvent("Audio",
              "Play", "Audio177981");
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        // When the service is not playing this list, only the activity's list moves and the rows
        // redraw; nothing starts playing.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
        break;
    }
  }

  /**
   * Cancels a running info fetch and drops the service reference; the unbinding itself happens in
   * onStop.
   */
  @Override
  protected void onDestroy() {
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Checks the submenu entries that match the stored modes; any unlisted repeat mode is shown as
   * off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuId;
        switch (repeatMode) {
          default:
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = subMenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Each optional section, artist, album, year, shoutcast and description, is shown with its
    // heading and divider line only when its text is non-empty; the title always shows, with a
    // placeholder when empty.
    if (id == 2) {
      if (showingTrackInfo && (trackInfoView != null)) {
        String text;
        View heading;
        View line;
        TextView textView;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
              trackInfoTitle :
              getString(R.string.track_has_no_title);
          textView.setText(text);
        }

        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the new text has been laid out; scrolling earlier
              // would be clamped to the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // For a live stream, metadata is fetched only when isNewBadHtml accepts its URI; otherwise
      // the info dialog opens straight away with empty metadata. Other tracks have their tags read
      // by TrackInfoTask, from an asset under the playlist folder or from the URI itself.
      final AudioItem currentItem = pendingItem;
      if (currentItem != null) {
        if (currentItem.type.isLive()) {
          if (isNewBadHtml(currentItem.uri)) {
            pendingItem = currentItem;

            StreamInfoTask task = new StreamInfoTask(
                new StreamInfoTask.ResultListener() {
                  @Override
                  public void onResult(StreamMetadata metadata) {
                    showTrackInfo(currentItem, metadata);
                  }
                });

            loadTask = task;
            task.execute(new String[] { currentItem.uri });
          } else {
            showTrackInfo(currentItem, StreamMetadata.empty());
          }
        } else {
          pendingItem = currentItem;

          TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackMetadata metadata) {
              new Audio177981TrackInfoListener(Audio177981.this, currentItem).onTrackInfo(metadata);
            }
          };

          if (currentItem.isAsset()) {
            TrackInfoTask task = new TrackInfoTask(listener);
            loadTask = task;
            try {
              String fromFile = currentItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              if ((folder != null) && !"".equals(folder)) {
                fromFile = folder + "/" + fromFile;
              }
              AssetFileDescriptor afd = getAssets().openFd(fromFile);
              task.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException e) {
              e.printStackTrace();

              loadTask = null;
              pendingItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          } else {
            TrackInfoTask task = new TrackInfoTask(listener);
            loadTask = task;
            task.execute(new String[] { currentItem.uri });
          }
        }
      } else {
        // Without a pending item there is nothing to fetch, so the progress dialog is closed and
        // the failure logged.
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
        Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // True from the start of a configuration change until the next onPause clears it.
    retainingConfig = true;
    return (super.onRetainCustomNonConfigurationInstance());
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saving on every pause keeps the scroll position and current track current even if the
    // process is later killed.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Ads are resumed on restart only for screens with expandable playlists.
    if (playlistExpandable) {
      AdManager.resume();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The scroll offset is read live from the dialog only while it is showing; otherwise the key is
   * not written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    AudioItem item;
    if ((item = pendingItem) != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", item);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio and cache services unless a binding exists or is pending, and registers the
   * three receivers, each undone in onStop. The controls are refreshed at once with whatever
   * service reference exists, and again by onServiceConnected once bound.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playbackStream = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
      intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound as well; its sync task starts once it is connected.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
      filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
      filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
      filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
      filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("pro.holy.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("pro.holy.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("pro.holy.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("pro.holy.bible.king.james.Audio177981.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync, unbinds
   * both services, unregisters the receivers and drops the cached title and seek bar views so the
   * next onStart finds them again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio177981_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    titleView = null;
    seekBar = null;

    stopTitleBlink();
    stopRefreshSpinner();
  }

  /**
   * The playlist itself travels through the manager's static slot; the intent carries only the
   * file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("pro.holy.bible.king.james.Audio177981.PlaylistManager.action.SAVE", null, this,
        Audio177981_PlaylistManager.class);
    intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177981_playlist.json");
    Audio177981_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Ignores every broadcast unless the service is playing this playlist. State changes update the
   * title, buttons, seek bar and blink and then redraw the list so rows show the new state.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingPlaylist()) {
        if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
          intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopTitleBlink();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              stopTitleBlink();
              // On stop the title is blanked, unless it already shows the no-track text.
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              stopTitleBlink();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinker != null) {
                blinker.start();
              }
              break;
          }

          RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
        } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Empty text becomes the no-track string; non-empty text arriving while the service is
          // stopped is blanked, unless the title already shows no-track.
          String playerText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
          if ((playerText != null) && (playerText.length() != 0)) {
            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              playerText = "";
            }
          } else {
            playerText = getString(R.string.no_track);
          }
          setTrackTitle(playerText);
        } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
          String errorText = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
          if (errorText != null) {
            setTrackTitle(errorText);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Both PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist with the stored modes,
   * hand it to the service and redraw; LOADED also saves it and resumes the pause blink, EXPANDED
   * stops the spinner. PLAYLIST_NOT_LOADED falls back to expanding from the resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("pro.holy.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // True when a service exists and has no playlist or the same playlist as the old activity
        // list. Here playlist is still the field, since the local of the same name is declared
        // below.
        boolean refreshAudioService = !((audioService == null) ||
            ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist playlist = Audio177981_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio177981.this.playlist = playlist;
          Audio177981.this.playlist.repeatMode = repeatMode;
          Audio177981.this.playlist.shuffleMode = shuffleMode;
          applyPlaylist(Audio177981.this.playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          savePlaylist();

          if (refreshAudioService) {
            audioService.setPlaylist(Audio177981.this.playlist);
            audioService.startIndex = 0;
          }

          updatePlaybackUi();
          if ((audioService != null) && isPlayingPlaylist()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("pro.holy.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("pro.holy.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean refreshAudioService = !((audioService == null) ||
            ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist playlist = Audio177981_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio177981.this.playlist = playlist;
          Audio177981.this.playlist.repeatMode = repeatMode;
          Audio177981.this.playlist.shuffleMode = shuffleMode;
          applyPlaylist(Audio177981.this.playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (refreshAudioService) {
            audioService.setPlaylist(Audio177981.this.playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshSpinner();
      } else if ("pro.holy.bible.king.james.Audio177981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("pro.holy.bible.king.james.Audio177981.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an expansion error needs handling here, to stop the refresh spinner; load and save
        // errors change nothing.
        String statusName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            default:
              break;

            case ERROR_LOADING:
            case ERROR_SAVING:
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
   * Runs on a background thread, reading the activity's fields through its back reference. onStop
   * cancels it, and each loop checks isCancelled before every track, so a cancelled run stops
   * within one item.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio177981 activity;

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean showUi = false;
      Playlist playlist;

      if (!(((playlist = activity.playlist) == null) || (activity.cacheService == null))) {
        boolean wifiConnected = NetworkUtils.isWifiConnected();

        boolean isCurrentPlaylist;
        AudioItem currentItem = null;

        if (activity.audioService != null) {
          isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, currentItem is the empty item, so no row
          // counts as current.
          currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          for (int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              boolean currentItemChecked = item.isSameAs(currentItem);
              CacheItem.CacheState newState;
              String url = item.uri;

              if (activity.cacheService.hasEntry(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);

                if (cacheItem.downloaded) {
                  // An entry marked downloaded is kept only while its file exists;
                  // otherwise it is marked not downloaded.
                  if (!activity.cachedFileExists(url)) {
                    activity.cacheService.setItemDownloaded(url, false);
                    showUi = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.cachedFileExists(url)) {
                    activity.cacheService.setItemDownloaded(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  showUi = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items resume downloading only while on Wi-Fi, and only for
                // cacheable items that are not live streams.
                if (wifiConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && !item.type.isLive()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                    (cacheState == CacheItem.CacheState.STREAMING)) {
                  if (!isCurrentPlaylist || !currentItemChecked) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    showUi = true;
                  }
                }
              }

              // The current track takes the service's live state, STREAMING or PLAYING while
              // playing and PAUSED while paused; a stopped service leaves the entry as it is.
              if (isCurrentPlaylist && currentItemChecked) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  newState = CacheItem.CacheState.PAUSED;
                } else {
                  newState = null;
                }

                if (newState != null) {
                  activity.cacheService.setItemStatus(url, newState);
                  showUi = true;
                }
              }
            }
          }
        } else {
          // With no audio service reference only the downloaded flags are reconciled with the
          // files on disk.
          int size = activity.playlist.size();
          for (int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;

              if (activity.cacheService.hasEntry(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded) {
                  if (!activity.cachedFileExists(url)) {
                    activity.cacheService.setItemDownloaded(url, false);
                    showUi = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.cachedFileExists(url)) {
                    activity.cacheService.setItemDownloaded(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  showUi = true;
                }
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
      }

      // The result tells onPostExecute whether any entry changed.
      return (new Boolean(showUi));
    }

    @Override
    protected void onPostExecute(Object object) {
      Boolean showUi = (Boolean) object;
      if (!isCancelled() && showUi && (activity.playlistView != null)) {
        RecyclerView.Adapter<?> adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }
}
