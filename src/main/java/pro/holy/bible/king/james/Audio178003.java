/*
 * Shows a list of tracks with play, pause, seek, previous, next, shuffle and repeat controls, and
 * keeps that screen in step with a bound AudioService that plays the audio and a bound
 * AudioCacheService that records downloaded files. In onCreate the playlist is either built at
 * once from resource arrays or requested from Audio178003_PlaylistManager. The manager's LOADED,
 * NOT_LOADED and EXPANDED broadcasts hand a Playlist back through a static slot, which the
 * activity syncs into the service before refreshing the RecyclerView. onStart binds both services
 * and registers three local broadcast receivers, and onStop unbinds them and drops the receivers,
 * so the receivers exist only between those two calls. Playback broadcasts drive the seek bar, the
 * time labels, the title and the play/pause buttons, and each row's context menu offers ringtone
 * setting, sharing, track info and cache actions; shuffle and repeat modes persist in shared
 * preferences.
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

/**
 * Passes itself three times to the PlaylistAdapter built in refreshList, so the adapter's row
 * clicks reach onItemClick and its context menus reach onCreateItemContextMenu, while the
 * transport buttons wired in onCreate reach onClick.
 */
public class Audio178003 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
  private static boolean initialized = true;
  /**
   * Static, so every instance of this activity shares one helper; shouldShowAds queries it with
   * the literal "none".
   */
  private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

  /**
   * Ids for the managed dialogs built in onCreateDialog. Showing DIALOG_GETTING_TRACK_INFO makes
   * onPrepareDialog start the metadata fetch, and the fetch's result ends in showTrackInfo, which
   * swaps it for DIALOG_TRACK_INFO.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * These values serve both as permission request codes and as the pendingType recorded by
   * setRingtoneOrRequest; onRequestPermissionsResult and setRingtoneOrRequest each map them back
   * to a RingtoneManager type (1 to ringtone, 2 to notification, 3 to alarm).
   */
  private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
  private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSIONS_REQUEST_ALARM = 3;

  /**
   * Request code for the system write-settings screen opened by requestWriteSettings;
   * onActivityResult matches on it to resume the pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  private static String getEventName()
  {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected final boolean shouldShowAds()
  {
    // Ad display for this screen is decided entirely by the shared helper.
    return adHelper.isEnabled(this, "none");
  }

  @Override
  public final void loadAds()
  {
    // The superclass runs first, then the ad manager is asked to load.
    super.loadAds();

    findViewById(R.id.contentAdLayout);

    AdManager.load();
  }

  /**
   * Background colour applied to the music controls bar in applyColors; it is kept only when the
   * colour passed there is not -1.
   */
  private int controlsColor;
  /**
   * Passed to DisplayNames.getName to build the fallback share text when no track text is
   * available.
   */
  int displayNameIndex = -1;

  /**
   * Created each time the cache service connects and cancelled in onStop, so at most one
   * reconciliation pass belongs to a started activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its rows and
   * onSaveInstanceState reads its scroll position from it.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog. It is saved and restored through the bundle and
   * reapplied by a posted scrollTo when the description row is shown.
   */
  int trackInfoScrollY;

  /**
   * True while the track info dialog is up; set by showTrackInfo and cleared by the dialog's OK
   * button or cancel. onCreate reads it to choose a playlist max age of 0 instead of one day.
   */
  boolean showingTrackInfo;
  /**
   * The item whose details are being fetched. onPrepareDialog reads it, so it must be set before
   * showDialog(DIALOG_GETTING_TRACK_INFO); it is saved as a parcelable so a recreated activity
   * counts as restoring track info.
   */
  AudioItem pendingItem;
  /**
   * pendingType and pendingIndex carry a ringtone request across the permission and settings round
   * trips; -1 in either means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // Tasks

  TrackInfoTask trackInfoTask;

  // State management

  private boolean retainingInstance;
  /**
   * Whether the track resources must go through the playlist manager. It picks the loading path in
   * onCreate, triggers savePlaylistFile in onStop and gates AdManager.resume in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track plays once both the service and the playlist are ready; it is
   * cleared after one attempt.
   */
  private boolean autoPlayFirst;

  // Async
  private final Handler handler = new Handler();
  /**
   * One Toast reused by showToast, so rapid mode changes replace the visible text instead of
   * queueing new toasts.
   */
  private Toast toast = null;

  // Window properties - managed by calling onSaveInstanceState()

  private String statusText;

  // Properties managed by calling saveListState() and refreshList()

  protected RecyclerView recyclerView;
  /**
   * Used by saveListState to read the first fully visible row and by refreshList to scroll back to
   * it.
   */
  protected LinearLayoutManager layoutManager;

  // Managed state (playlist)

  private Playlist currentPlaylist;

  // View state

  private MenuItem refreshItem;
  /**
   * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays it
   * once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh action in the options menu. It is set when the playlist is expandable and
   * saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Row to auto-play, read from the launching intent's "AutoPlayTrack" extra only on a fresh
   * start; -1 means none. Consumed by onServiceConnected or refreshList, whichever finds both
   * service and playlist first.
   */
  private int autoPlayTrack = -1;

  /**
   * A uri compared by isNotLastBad. A live item with this uri skips the stream query and shows
   * empty metadata, and the value survives recreation under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Replaced by applyTheme, which onCreate calls, before any icon is tinted with these.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * These flags gate both the context menu entries added in onCreateItemContextMenu and the
   * matching handlers in onContextItemSelected; showShare decides whether the share action stays
   * in the options menu.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShare = true;

  /**
   * serviceBound is set by the player connection callback; bindPending marks a bindService call
   * already made, so onStart and playTrack do not bind twice before the callback arrives.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;

  private boolean bindPending = false;

  /**
   * Toggled on each blinker tick to alternate the current-time label between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;
  private AudioService audioService;
  private AudioCacheService cacheService;

  /**
   * Connection to the playback service. When it connects it reconciles the service's playlist with
   * this activity's list and carries out any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The service comes out of the binder's reference, so audioService may still be null here;
      // every use below checks it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

      serviceBound = true;

      // Redraws the controls from the service before any playlist handover, so the seek bar and
      // title reflect what the service is already doing.
      refreshPlayerState();

      // Playback was paused on this playlist while the screen was away, so the time label starts
      // blinking again.
      if (audioService != null && isPlayingCurrentPlaylist()
        && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinker != null)
        {
          blinker.start();
        }
      }

      if (currentPlaylist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service that already holds a non-empty list keeps it; this activity's list is handed
        // over only when the service has none.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (currentPlaylist.isSamePlaylist(servicePlaylist))
          {
            // Adopts the service's own Playlist object, so the adapter and the service then share
            // one instance and one current index.
            currentPlaylist = servicePlaylist;

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no usable list, so it receives this activity's one without auto-play;
          // playback starts only through the auto-play checks that follow.
          audioService.setPlaylist(currentPlaylist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the intent wins over autoPlayFirst, and both flags are cleared so
        // a later reconnect does not restart playback.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);

          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst)
        {
          playTrack(0);

          autoPlayFirst = false;
        }
      }

      // Icons come from the saved preferences, not from the service, so they match what the menus
      // show.
      updateShuffleIcon(getSavedShuffleMode());
      updateRepeatIcon(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      serviceBound = false;
    }
  };

  private CacheRequest cacheBinding;

  /**
   * Connection to the cache service. On connect it points the service at the shared cache file,
   * merges this screen's own cache file into it and starts a CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

      cacheBound = true;

      // The switch must come before loadAndMerge so the per-screen entries are merged into the
      // shared cache data.
      cacheService.switchTo("audio_cache.dat");
      cacheService.loadAndMerge("Audio178003_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      // The task reads this activity's playlist and services from a background thread through this
      // reference.
      cacheSyncTask.activity = Audio178003.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;

      // Only the flag and cacheBinding are reset; cacheService itself keeps its last value.
      cacheBinding = null;
    }
  };

  /**
   * Local broadcast manager obtained in onCreate; the three receivers below are registered with it
   * in onStart and set back to null in onStop.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Updates the seek bar and the current-time label once a second. It reposts itself only while
   * the service reports playing, so the updates stop by themselves after a pause or stop, and stop
   * when onStop nulls seekBar.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null)
      {
        return;
      }

      if (seekBar == null)
      {
        return;
      }

      int ms = audioService.getPosition();

      // getPosition returns -1 when there is no position; the label then reads "0:00" instead of a
      // formatted value.
      if (ms != -1)
      {
        seekBar.setProgress(ms);
        setCurrentTime(TimeFormat.format(ms));
      }
      else
      {
        seekBar.setProgress(ms);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying())
      {
        // Posted on the seek bar, so the next tick runs on the UI thread.
        seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Blinks the current time while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    // Each tick flips the label's visibility. The blinker is started on pause, and resetBlink
    // stops it and forces the label visible again.
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private boolean isPlayingCurrentPlaylist()
  {
    // The common gate for UI updates. It is false when there is no service or no playlist, or when
    // the service is playing some other playlist, for example one started from another screen.
    return audioService != null && currentPlaylist != null
      && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // From API 23 changing system sounds needs the separate write-settings grant; earlier versions
    // need no grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    else
    {
      return true;
    }
  }

  private boolean hasTelephony()
  {
    // A missing TelephonyManager counts as telephony present. Only a device that reports
    // PHONE_TYPE_NONE returns false, which hides the ringtone entry and refuses TYPE_RINGTONE in
    // setRingtone.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
      Context.TELEPHONY_SERVICE);

    if ((telephonyManager == null)
      || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Both buttons share one listener, and callers tell them apart by the which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back goes to cancelListener instead.
   */
  private void showConfirmDialog(
    String message,
    DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder =
      new AlertDialog.Builder(this);

    builder.setMessage(message)
      .setPositiveButton(android.R.string.yes, listener)
      .setNegativeButton(android.R.string.no, listener)
      .setOnCancelListener(cancelListener);

    builder.create().show();
  }

  /**
   * Contents of the track info dialog. They are filled by showTrackInfo, read by onPrepareDialog,
   * and saved and restored through the instance-state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Called with the result of a metadata task. All view work is posted to the UI handler, and the
   * task and pending item are cleared first so the progress dialog's cancel path no longer sees a
   * running task.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null)
    {
      handler.post(new Runnable() {
        @Override
        public void run()
        {
          // Removing rather than dismissing makes the next showDialog rebuild the progress dialog
          // through onCreateDialog.
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String shoutcast;

          // StreamMetadata.empty() is compared by reference, so only that exact instance or null
          // takes the plain-title path.
          if (metadata == null || metadata == StreamMetadata.empty())
          {
            trackInfoTitle = item.title;

            shoutcast = "";
          }
          else
          {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
              // With title "Sermon" and song title "Psalm 23" this gives "Sermon", two line
              // separators, then "Psalm 23", which the dialog shows as two lines with a blank line
              // between them.
              trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }

            String status;

            // A non-zero status is shown as online, zero as offline.
            if (metadata.status != 0)
            {
              status = getString(R.string.metadata_status_online);
            }
            else
            {
              status = getString(R.string.metadata_status_offline);
            }

            // Builds the stats block as five lines: status, current and unique listeners, peak,
            // max and bitrate, each formatted through a string resource.
            shoutcast = status + lineSeparator +
              getString(
                R.string.metadata_current_listeners,
                metadata.currentListeners,
                metadata.uniqueListeners) + lineSeparator +
              getString(
                R.string.metadata_peak_listeners,
                metadata.peakListeners) + lineSeparator +
              getString(
                R.string.metadata_max_listeners,
                metadata.maxListeners) + lineSeparator +
              getString(
                R.string.metadata_bitrate,
                metadata.bitrate);
          }

          trackInfoShoutcast = shoutcast;

          // This path fills no artist, album or year, so onPrepareDialog hides those rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // A new info dialog always opens scrolled to the top; only a restored one keeps its old
          // offset.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // The label records whether the item's uri differs from lastBadHtml.
          Analytics.logEvent("Audio", "Show Track Info", isNotLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  private boolean isNotLastBad(String url)
  {
    // A null url is reported as bad, so a live item without a uri skips the stream query.
    return url != null && !url.equals(lastBadHtml);
  }

  private boolean cacheFileExists(String fileName)
  {
    // Empty or null names and an unbound cache service all report false. The name is resolved
    // through the cache service's getFilePath before File.exists is checked.
    return cacheService != null && fileName != null && fileName.length() > 0
      && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Shuffle mode keeps whatever drawable is set and tints it with the primary colour; sequential
   * and any other mode reset the drawable and tint it with the secondary colour. A missing view is
   * ignored.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (indicator == null)
    {
      return;
    }

    int color;

    switch (mode)
    {
      case SEQUENTIAL:
      {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

        color = secondaryColor;

        break;
      }
      case SHUFFLE:
      {
        color = primaryColor;

        break;
      }
      default:
      {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

        indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        return;
      }
    }

    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
  {
    // The activity's list gets the new mode first and is reshuffled right away when shuffle is
    // switched on.
    if (currentPlaylist != null)
    {
      currentPlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        currentPlaylist.shuffle();
      }
    }

    Playlist serviceList = audioService != null ?
      audioService.getPlaylist() :
      null;

    if (serviceList != null)
    {
      serviceList.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service's list is reshuffled only when hasSameOrder reports it differs from the
        // activity's list; with no activity list it is always reshuffled.
        boolean regen = currentPlaylist != null ?
                !serviceList.hasSameOrder(currentPlaylist) :
                true;

        if (regen)
        {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    // The mode is stored by enum name under "PLAYLIST_MODE" with a synchronous commit, and
    // getSavedShuffleMode reads it back.
    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(
          "PLAYLIST_MODE",
          mode.name());

        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }

  private void showToast(String text)
  {
    // Null and empty text are ignored without creating a Toast.
    if (text == null || text.length() == 0)
    {
      return;
    }

    if (toast == null)
    {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    if (toast != null)
    {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * OFF shows the plain repeat drawable tinted secondary; ONE_TRACK swaps to the repeat-one
   * drawable; ALL_TRACKS shows the plain drawable, and both of those end tinted with the primary
   * colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (indicator == null)
    {
      return;
    }

    int color;

    switch (mode)
    {
      case OFF:
      {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        color = secondaryColor;

        break;
      }
      case ONE_TRACK:
      {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

        color = primaryColor;

        break;
      }
      case ALL_TRACKS:
      {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

        color = primaryColor;

        break;
      }
      default:
      {
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        return;
      }
    }

    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    // The service is updated first so the current track's behaviour changes at once; the
    // activity's list, the icon and the "REPEAT_MODE" preference follow.
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (currentPlaylist != null)
    {
      currentPlaylist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(
          "REPEAT_MODE",
          mode.name());

        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }

  /**
   * -1 means derive the primary colour from the toolbar theme's primary text colour; any other
   * value is used as is. When the toolbar_theme attribute resolves to 0, the primary colour is not
   * changed here and the secondary colour stays equal to it.
   */
  private void applyTheme(int colorPrimary)
  {
    if (colorPrimary == -1)
    {
      int resId = ThemeUtils.getAttrResourceId(
        this,
        R.attr.toolbar_theme);

      if (resId != 0)
      {
        primaryColor = ThemeUtils.getPrimaryTextColor(
          ThemeUtils.getThemedContext(this, resId));
      }
    }
    else
    {
      primaryColor = colorPrimary;
    }

    // The secondary colour defaults to the primary one and is replaced only when the toolbar theme
    // resolves.
    secondaryColor = primaryColor;

    int resId = ThemeUtils.getAttrResourceId(
            this,
            R.attr.toolbar_theme);

    if (resId != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryTextColor(
        ThemeUtils.getThemedContext(this, resId),
        primaryColor);
    }

    ImageView imageView;

    // Play, pause, previous, next and both time and title labels take the primary colour; the
    // shuffle and repeat indicators take the secondary colour.
    imageView = (ImageView) findViewById(R.id.play);

    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);

    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView;

    textView = (TextView) findViewById(R.id.track_title);

    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView) findViewById(R.id.time_current);

    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);

    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);

    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);

    if (imageView != null)
    {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);

    if (imageView != null)
    {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);

    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * Records the request before checking the storage permission, because the permission callback
   * only receives a request code; the type itself is used as that code so the callback can map it
   * back.
   */
  private void setRingtoneOrRequest(int type, int itemIndex)
  {
    pendingType = type;
    pendingIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale is due, a confirm dialog explains why first, and only the
      // positive button proceeds to the system prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                {
                  ActivityCompat.requestPermissions(
                    Audio178003.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);

                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                  // Declining or cancelling clears the pending request so a later permission
                  // result does not act on it.
                  pendingType = -1;
                  pendingIndex = -1;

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
              pendingType = -1;
              pendingIndex = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    }
    else
    {
      // The permission is already held, so the sound is set at once and the pending state is
      // cleared.
      switch (type)
      {
        case PERMISSIONS_REQUEST_ALARM:
        {
          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);

          break;
        }
        case PERMISSIONS_REQUEST_NOTIFICATION:
        {
          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);

          break;
        }
        case PERMISSIONS_REQUEST_RINGTONE:
        {
          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);

          break;
        }
      }

      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Opens the system write-settings screen for this package after confirmation; the flow resumes
   * in onActivityResult with REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettings(int type, int itemIndex)
  {
    pendingType = type;
    pendingIndex = itemIndex;

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:pro.holy.bible.king.james"));

              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default:
            {
              pendingType = -1;
              pendingIndex = -1;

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
          pendingType = -1;
          pendingIndex = -1;
        }
      });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_WRITE_SETTINGS:
      {
        // The grant is checked again on return instead of trusting the result code; when granted,
        // the stored request re-enters setRingtoneOrRequest, which then checks the storage
        // permission.
        if (canWriteSettings())
        {
          // Both fields must be set; a request cleared by a cancel in the meantime is dropped.
          if (pendingType != -1 && pendingIndex != -1)
          {
            setRingtoneOrRequest(pendingType, pendingIndex);
          }
        }
        else
        {
          pendingType = -1;
          pendingIndex = -1;
        }

        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case PERMISSIONS_REQUEST_RINGTONE:
      case PERMISSIONS_REQUEST_NOTIFICATION:
      case PERMISSIONS_REQUEST_ALARM:
      {
        // An empty result array means the prompt was interrupted, and that is treated the same as
        // a denial.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          switch (requestCode)
          {
            case PERMISSIONS_REQUEST_ALARM:
            {
              // The row index comes from pendingIndex because the callback carries only the type
              // as its request code.
              setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);

              break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION:
            {
              setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);

              break;
            }
            case PERMISSIONS_REQUEST_RINGTONE:
            {
              setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);

              break;
            }
          }
        }

        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        break;
      }
    }

    // Cleared for every request code, including the ones passed to the superclass, so a stale
    // ringtone request cannot fire later.
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid row, a non-live
   * item, and telephony for ringtones; each failure shows a toast and returns. On success
   * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   */
  private void setRingtone(int itemIndex, int type)
  {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
        Toast.LENGTH_LONG).show();

      return;
    }

    if (currentPlaylist == null)
    {
      Toast.makeText(
          this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();

      return;
    }

    // An index outside the playlist yields null and the "could not get selected item" toast
    // instead of an exception.
    AudioItem item = currentPlaylist.isValidIndex(itemIndex) ?
      currentPlaylist.getItem(itemIndex) :
      null;

    if (item == null)
    {
      Toast.makeText(
          this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();

      return;
    }

    if (item.type.isLive())
    {
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
        Toast.LENGTH_LONG).show();

      return;
    }

    // Without telephony only the ringtone type is refused; notification and alarm sounds still go
    // through.
    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(
        this,
        R.string.unable_to_set_ringtone_on_wifi,
        Toast.LENGTH_LONG).show();

      return;
    }

    Intent intent = new Intent(
      this,
      SetRingtoneService.class);

    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);

    intent.putExtra(
      "pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER",
      currentPlaylist.folder);

    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);

    startService(intent);
  }

  /**
   * Moves the playlist cursor, hands the whole list to the service and starts it with an explicit
   * TRACK_INDEX. The item is looked up through the adapter, so nothing plays before refreshList
   * has created one.
   */
  private void playTrack(int index)
  {
    if (currentPlaylist != null)
    {
      currentPlaylist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem item = adapter == null ?
      null :
      adapter.getItem(index);

    // A row the adapter cannot resolve stops here, but the playlist cursor has already moved.
    if (item == null)
    {
      return;
    }

    if (audioService != null)
    {
      audioService.setPlaylist(currentPlaylist);

      audioService.startIndex = 0;

      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(
              audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());

      playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);

      startService(playIntent);

      // Clearing titleView makes the next refreshPlayerState take the title from the service,
      // because its title check treats a null view as stale.
      titleView = null;

      // An unbound service is bound with the play intent itself; the connection callback then
      // refreshes the UI, and otherwise it is refreshed now.
      if (!serviceBound)
      {
        bindPending = true;

        bindService(
                playIntent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlayerState();
      }
    }
  }

  private void setTrackTitle(String title)
  {
    // statusText is kept even when the view is missing, because it is saved in the bundle and
    // compared against the "no track" string elsewhere.
    statusText = title;

    if (titleView == null)
    {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null)
    {
      titleView.setText(title);
    }
  }

  private void setCurrentTime(String cur)
  {
    // Views are looked up lazily and cached; onStop clears titleView and seekBar so they are found
    // again after a restart.
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(cur);
    }
  }

  private void setTotalTime(String total)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(total);
    }
  }

  private void resetBlink()
  {
    // Does nothing until currentTimeView has been looked up, so the blinker is not stopped at that
    // point.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();

      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // A true argument is downgraded when the service is playing another playlist, so this screen
    // shows Play rather than Pause in that case.
    playing = playing && isPlayingCurrentPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
   * any other value; setRingtone passes only those three.
   */
  private String getTypeLabel(int type)
  {
    int labelResId;

    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        labelResId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        labelResId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        labelResId = R.string.alarm_sound;
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return getString(labelResId);
  }

  /**
   * Builds share text such as title "Psalm 23", artist "Reader", year "1611" giving "Psalm 23
   * (Reader, 1611)", with " " and the uri appended when the item is shareable. Without a title the
   * uri alone is used, or an empty string; the result is then wrapped in the listening_to format.
   */
  private String getListeningText(AudioItem item)
  {
    String text;

    if (item != null && item.title != null && item.title.length() > 0)
    {
      text = item.title;

      String album = item.album;
      boolean hasAlbum = album != null && album.length() > 0;

      String artist = item.artist;
      boolean hasArtist = artist != null && artist.length() > 0;

      String year = item.year;
      boolean hasYear = year != null && year.length() > 0;

      if (hasAlbum || hasArtist || hasYear)
      {
        text = text + " (";

        // Album leads when present and artist and year follow after commas; without an album,
        // artist leads; with only a year, the year alone goes inside the parentheses.
        if (hasAlbum)
        {
          text += album;

          if (hasArtist)
          {
            text = text + ", " + artist;
          }
          if (hasYear)
          {
            text = text + ", " + year;
          }
        }
        else if (hasArtist)
        {
          text = text + artist;

          if (hasYear)
          {
            text = text + ", " + year;
          }
        }
        else if (hasYear)
        {
          text = text + year;
        }

        text += ")";
      }

      if (item.isShareable())
      {
        if (text.length() > 0)
        {
          text += " ";
        }

        text += item.uri;
      }
    }
    else
    {
      String uri = item == null ? null : item.uri;

      if (uri != null && uri.length() > 0)
      {
        text = item.uri;
      }
      else
      {
        text = "";
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Saves the first fully visible row to the activity's private preferences together with the
   * playlist's player state and current index. NO_POSITION, for example an empty list, is saved as
   * row 0.
   */
  private void saveListState()
  {
    if (layoutManager == null)
    {
      return;
    }

    int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

    if (firstVisibleIndex == RecyclerView.NO_POSITION)
    {
      firstVisibleIndex = 0;
    }

    // Save our list position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putInt("listIndex", firstVisibleIndex);

        if (currentPlaylist != null)
        {
          editor.putString("playerState", currentPlaylist.playerState.name());
          editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  private SharedPreferences getPrefs()
  {
    // Named preference file holding the shuffle and repeat modes, kept apart from the per-activity
    // file used by saveListState and refreshList.
    return getSharedPreferences(
      "pro.holy.bible.king.james.AudioActivity",
      Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode;

    if (prefs != null)
    {
      // The default is OFF. valueOf throws IllegalArgumentException on an unknown stored name and
      // does not return null, so the fallback chain below runs only when no preferences object was
      // returned.
      String modeString = prefs.getString(
        "REPEAT_MODE",
        Playlist.RepeatMode.OFF.name());

      mode = Playlist.RepeatMode.valueOf(modeString);
    }
    else
    {
      mode = null;
    }

    if (mode == null)
    {
      if (currentPlaylist != null)
      {
        mode = currentPlaylist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode;

    if (prefs != null)
    {
      // Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default and the playlist, then
      // the service, as fallbacks when no preferences object was returned.
      String modeString = prefs.getString(
        "PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name());

      shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
    }
    else
    {
      shuffleMode = null;
    }

    if (shuffleMode == null)
    {
      if (currentPlaylist != null)
      {
        shuffleMode = currentPlaylist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Asks the playlist manager to rebuild the list from the resource arrays. A bare playlist built
   * by the expander, carrying the key, the saved modes and the owner class, is placed in the
   * manager's static slot first; the answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist()
  {
    Intent serviceIntent = new Intent(
            "pro.holy.bible.king.james.Audio178003.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio178003_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio178003.this);

    expander.key = "Audio178003/playlist_513723_552196_178003";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio178003_PlaylistManager.setLoadedPlaylist(expander.build());

    serviceIntent.putExtra(
      "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio178003_track_files);

    serviceIntent.putExtra(
            "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio178003_track_titles);

    serviceIntent.putExtra(
            "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio178003_track_descriptions);

    serviceIntent.putExtra(
      "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio178003_track_types);

    serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178003_playlist.json");
    // The manager saves the expanded list to the same JSON file itself, which is why the
    // PLAYLIST_EXPANDED handler does not call savePlaylistFile.
    serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(serviceIntent);

    startRefreshSpinner();
  }

  private void startRefreshSpinner()
  {
    // Before onCreateOptionsMenu has run, refreshItem is null, so the request is only remembered
    // and replayed when the menu is built.
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);

      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshSpinner()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }

    // Cleared even when there is no menu item, so a later menu creation does not restart a
    // finished spinner.
    startProgressWhenReady = false;
  }

  /**
   * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls to
   * the saved row. When the service and playlist exist, it carries out a pending auto-play.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    // The adapter is built with this activity in its three listener slots and the row layout for
    // this screen.
    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(
        this,
        this,
        this,
        currentPlaylist,
        R.layout.audio_list_row_audio178003);

      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null)
      {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    // Restore our list position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    int listIndex = 0;

    if (prefs != null)
    {
      listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Without a playlist or a service the auto-play flags stay set, so onServiceConnected can
    // still act on them.
    if (currentPlaylist == null || audioService == null)
    {
      return;
    }

    boolean shouldPlay;
    boolean samePlaylist;

    if (autoPlayTrack >= 0)
    {
      samePlaylist = currentPlaylist.isSamePlaylist(
        audioService.getPlaylist());

      // Plays only when the service is stopped, or paused on a different playlist; a paused track
      // from this same playlist is left paused. For example, autoPlayTrack 3 with the service
      // stopped plays row 3.
      shouldPlay = audioService.isStopped() ||
        (audioService.isPaused() &&
          !samePlaylist);

      if (shouldPlay)
      {
        playTrack(autoPlayTrack);
      }

      // Cleared even when nothing played, so the request is tried once.
      autoPlayTrack = -1;
    }
    else if (autoPlayFirst)
    {
      samePlaylist = currentPlaylist.isSamePlaylist(
        audioService.getPlaylist());

      shouldPlay = audioService.isStopped() ||
        (audioService.isPaused() && !samePlaylist);

      if (shouldPlay)
      {
        playTrack(0);
      }
    }
    else
    {
      return;
    }

    // Reached after either auto-play branch, so autoPlayFirst is also cleared after one attempt.
    autoPlayFirst = false;
  }

  @Override
  public final void onItemClick(int position)
  {
    // RecyclerView reports NO_POSITION as -1 for a row no longer bound, so negative positions are
    // ignored.
    if (position < 0)
    {
      return;
    }

    playTrack(position);

    getEventName();
    getString(R.string.Audio178003_activity_title);
    Analytics.logEvent(
      "Audio",
      "Play",
      "Audio178003");
  }

  /**
   * Rebuilds the whole control strip from the service. When the service is missing or playing
   * another playlist, everything resets to "0:00", "no track" and disabled; otherwise the bar's
   * max, position, times and title follow the service.
   */
  private void refreshPlayerState()
  {
    // Looked up again on every call, because onStop sets seekBar to null.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar == null)
    {
      return;
    }

    if (audioService == null || !isPlayingCurrentPlaylist())
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");

      setTrackTitle(getString(R.string.no_track));

      resetBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null)
      {
        // Rows are redrawn so any playing marker from this playlist is cleared.
        adapter.notifyDataSetChanged();
      }

      return;
    }

    seekBar.setEnabled(true);

    if (audioService.hasTrack())
    {
      // The bar's range is the track duration from getDuration, and the same getDuration call
      // drives the total label below.
      seekBar.setMax(audioService.getDuration());

      // The title is replaced only when the view was dropped, nothing is shown yet, or the "no
      // track" text is up; an error or stream title set by a broadcast is otherwise kept.
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
      {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int currentPosition = audioService.getPosition();
      String posString;

      if (currentPosition != -1)
      {
        seekBar.setProgress(currentPosition);
        posString = TimeFormat.format(currentPosition);
      }
      else
      {
        seekBar.setProgress(0);
        posString = "0:00";
      }

      setCurrentTime(posString);

      int total = audioService.getDuration();

      if (total != -1)
      {
        posString = TimeFormat.format(total);
      }
      else
      {
        posString = "0:00";
      }

      setTotalTime(posString);

      // Starts the once-a-second ticker, which keeps reposting itself while playback lasts.
      if (audioService.isPlaying())
      {
        seekBar.postDelayed(progressRunnable, 1000);
      }
    }
    else
    {
      seekBar.setProgress(0);
    }

    // Installed on every refresh, replacing the previous listener.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
      {
        // fromUser filters out the setProgress calls made by the ticker and by position
        // broadcasts. A drag always updates the label, but a seek is sent only when the service is
        // playing this playlist.
        if (fromUser && audioService != null)
        {
          if (isPlayingCurrentPlaylist())
          {
            audioService.seekTo(progress);
          }

          setCurrentTime(TimeFormat.format(progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar)
      {
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar)
      {
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Hands the current list to the manager through its static slot, then asks it to write
   * "Audio178003_playlist.json"; the slot must be filled before the SAVE intent is started.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent(
      "pro.holy.bible.king.james.Audio178003.PlaylistManager.action.SAVE",
      null,
      this,
      Audio178003_PlaylistManager.class);

    intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178003_playlist.json");

    Audio178003_PlaylistManager.setLoadedPlaylist(currentPlaylist);

    startService(intent);
  }

  // Hands a freshly loaded playlist to the audio service, keeping the service's current track
  private void syncServicePlaylist(Playlist playlist)
  {
    // Does nothing without a service or a playlist. When the service holds a different list
    // entirely it keeps it; when it holds another copy of the same playlist, its position is
    // carried into the new copy before handover.
    if (audioService == null || playlist == null)
    {
      return;
    }

    Playlist servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null)
    {
      Playlist.prepare();

      // The current index only needs carrying over when the service's list does not match the
      // activity's previous list.
      if (!servicePlaylist.matches(currentPlaylist))
      {
        if (!servicePlaylist.isSamePlaylist(playlist))
        {
          return;
        }

        int index = servicePlaylist.getCurrentIndex();

        // The stored index is trusted only if the new list has the service's current item at that
        // index. For example, if the service is at index 4 and the reload inserted a track at the
        // front, getItem(4) differs and indexOf finds the item at 5; the uri is the last resort.
        if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem()))
        {
          // The index may have changed so find the current item in this playlist
          AudioItem item = audioService.getCurrentItem();

          if (item != null)
          {
            index = playlist.indexOf(item);

            if (index == -1)
            {
              index = playlist.indexOfUri(item.uri);
            }
          }
          else
          {
            index = -1;
          }
        }

        // An index the new list cannot hold leaves its own current index as it is.
        if (playlist.isValidIndex(index))
        {
          playlist.setCurrentIndex(index);
        }
      }

      // The copy takes over the service's playback state, so saveListState records it.
      playlist.playerState = audioService.getState();
    }

    audioService.setPlaylist(playlist);

    // startIndex is reset after every handover, as at the other setPlaylist calls.
    audioService.startIndex = 0;
  }

  /**
   * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
   * track info) and its item id carries the row index, which onContextItemSelected decodes.
   * Invalid rows get no menu at all.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (currentPlaylist == null || !currentPlaylist.isValidIndex(index))
    {
      return;
    }

    AudioItem selectedItem = currentPlaylist.getItem(index);

    if (selectedItem != null)
    {
      menu.setHeaderTitle(selectedItem.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry is also hidden on devices without telephony.
    if (ringtoneEnabled && hasTelephony())
    {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled)
    {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled)
    {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled)
    {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The row index travels as the menu item id; -1 marks an item that is not a row action and
    // goes to the superclass.
    int index = item.getItemId();

    if (index == -1)
    {
      // no index specified

      return super.onContextItemSelected(item);
    }

    // Groups 11 to 19 are not added by onCreateItemContextMenu; the switch handles them for any
    // menu item that carries those group ids.
    switch (item.getGroupId())
    {
      case 1: // Ringtone
      {
        if (!ringtoneEnabled)
        {
          break;
        }

        // Write-settings access is obtained first when missing; the storage permission is checked
        // afterwards inside setRingtoneOrRequest.
        if (canWriteSettings())
        {
          setRingtoneOrRequest(PERMISSIONS_REQUEST_RINGTONE, index);
        }
        else
        {
          requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, index);
        }

        break;
      }
      case 2: // Notification
      {
        if (!notificationEnabled)
        {
          break;
        }

        if (canWriteSettings())
        {
          setRingtoneOrRequest(PERMISSIONS_REQUEST_NOTIFICATION, index);
        }
        else
        {
          requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION, index);
        }

        break;
      }
      case 3: // Alarm
      {
        if (!alarmEnabled)
        {
          break;
        }

        if (canWriteSettings())
        {
          setRingtoneOrRequest(PERMISSIONS_REQUEST_ALARM, index);
        }
        else
        {
          requestWriteSettings(PERMISSIONS_REQUEST_ALARM, index);
        }

        break;
      }
      case 4: // Share
      {
        if (!shareEnabled)
        {
          break;
        }

        Intent intent = null;

        if (currentPlaylist != null)
        {
          AudioItem audioItem = currentPlaylist.getItem(index);

          if (audioItem != null)
          {
            String listeningTo = getListeningText(audioItem);

            if (listeningTo.length() == 0)
            {
              // Falls back to the display name from DisplayNames when the listening text comes
              // back empty.
              listeningTo = getString(R.string.listening_to, DisplayNames.getName(this, displayNameIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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

        break;
      }
      case 6: // Track info
      {
        if (currentPlaylist != null)
        {
          AudioItem selectedItem = currentPlaylist.getItem(index);

          if (selectedItem != null)
          {
            selectedItem.type.isLive();

            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the fetch.
            pendingItem = selectedItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }

        break;
      }
      // Cache group IDs
      case 11: // Download and play
      {
        if (currentPlaylist == null)
        {
          break;
        }

        AudioItem itemToPlay = currentPlaylist.getItem(index);

        // Only cacheable, non-live items can be downloaded.
        if (itemToPlay == null || !itemToPlay.isCacheable() || itemToPlay.type.isLive())
        {
          break;
        }

        // A fresh request code is taken for each PendingIntent built here.
        int requestCode = RequestCodes.next();
        Playlist playlist = currentPlaylist;
        String title = itemToPlay.title;

        // This play intent is not started now; it is wrapped in a PendingIntent that the cache
        // service fires after the download, with a second PendingIntent that reloads the playlist
        // file so the service can rebuild the list.
        Intent playIntent = new Intent(
          "pro.holy.bible.king.james.audio.action.PLAY",
          null,
          this,
          AudioService.class);

        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

        if (playlist != null)
        {
          playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra(
          "pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
          Audio178003_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
        {
          playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
        }

        Intent loadIntent = Audio178003_PlaylistManager.createLoadIntent(this, "Audio178003_playlist.json");

        playIntent.putExtra(
          "pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
          PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

        // Without a PendingIntent there is nothing to fire after the download, so the action ends
        // with a toast and the menu event still counts as handled.
        if (playPendingIntent == null)
        {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

          return true;
        }

        // A bound cache service is called directly; otherwise a DOWNLOAD intent carrying the same
        // autoplay PendingIntent starts the service.
        if (cacheService != null)
        {
          cacheService.download(itemToPlay.uri, false, true, playPendingIntent);
        }
        else
        {
          Intent downloadIntent = new Intent(
            "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
            null,
            getApplicationContext(),
            AudioCacheService.class);

          downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", itemToPlay.uri);
          downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
          downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);

          startService(downloadIntent);
        }

        getEventName();
        getString(R.string.Audio178003_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio178003");

        break;
      }
      case 12: // Download (just cache)
      {
        AudioItem itemToBuffer = currentPlaylist != null ?
          currentPlaylist.getItem(index) :
          null;

        if (itemToBuffer == null || !itemToBuffer.isCacheable() || itemToBuffer.type.isLive())
        {
          break;
        }

        // Same split as download-and-play, but with AUTOPLAY false and no intent to fire.
        if (cacheService != null)
        {
          cacheService.downloadFile(itemToBuffer.uri);
        }
        else
        {
          Intent bindIntent = new Intent(
            "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
            null,
            getApplicationContext(),
            AudioCacheService.class);

          bindIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", itemToBuffer.uri);
          bindIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);

          startService(bindIntent);
        }

        break;
      }
      case 13: // Cancel download
      {
        // Cancelling needs the bound service; without it the action does nothing.
        if (currentPlaylist == null || cacheService == null)
        {
          break;
        }

        AudioItem itemToCancel = currentPlaylist.getItem(index);

        if (itemToCancel == null)
        {
          break;
        }

        cacheService.cancelDownload(itemToCancel.uri);

        break;
      }
      case 14:
      case 15: // Play
      {
        playTrack(index);

        getEventName();
        getString(R.string.Audio178003_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio178003");

        break;
      }
      case 16: // Pause
      {
        // Pause and stop apply only when the service holds this playlist and the row is its
        // current track; other rows are ignored.
        if (audioService == null || currentPlaylist == null ||
          !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
        {
          break;
        }

        if (currentPlaylist.isCurrentIndex(index))
        {
          audioService.startIndex = 0;

          audioService.setAutoPlay(false);

          Intent serviceIntent = new Intent(
            audioService.getPauseAction(),
            null,
            this,
            audioService.getClass());

          startService(serviceIntent);
        }

        break;
      }
      case 17: // Stop
      {
        if (audioService == null || currentPlaylist == null ||
          !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
        {
          break;
        }

        if (currentPlaylist.isCurrentIndex(index))
        {
          audioService.startIndex = 0;

          audioService.setAutoPlay(false);

          Intent serviceIntent = new Intent(
            audioService.getStopAction(),
            null,
            this,
            audioService.getClass());

          startService(serviceIntent);
        }

        break;
      }
      case 18: // Reset progress
      {
        if (audioService == null || currentPlaylist == null)
        {
          break;
        }

        boolean changed = false;

        // For the playing row the service seeks to 0 as well as resetting the stored progress; for
        // any other row only the cache's stored progress is reset, which needs the cache service.
        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index))
        {
          audioService.startIndex = 0;

          audioService.setAutoPlay(false);
          audioService.seekTo(0);

          if (cacheService != null)
          {
            cacheService.setItemProgress(currentPlaylist.getUri(index), 0);
          }

          changed = true;
        }
        else if (cacheService != null)
        {
          cacheService.setItemProgress(currentPlaylist.getUri(index), 0);

          changed = true;
        }

        // Rows are redrawn only when something was reset, so progress indicators refresh.
        if (changed)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }

        break;
      }
      case 19: // Delete cached file
      {
        if (currentPlaylist == null)
        {
          break;
        }

        AudioItem itemToDelete = currentPlaylist.getItem(index);

        if (itemToDelete == null)
        {
          break;
        }

        // A bound cache service deletes directly; otherwise a DELETE intent is sent to start it.
        if (cacheService != null)
        {
          cacheService.deleteFile(itemToDelete.uri);

          break;
        }

        Intent bindIntent = new Intent(
          "pro.holy.bible.king.james.AudioCache.action.DELETE",
          null,
          getApplicationContext(),
          AudioCacheService.class);

        bindIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", itemToDelete.uri);

        startService(bindIntent);

        break;
      }
      default:
      {
        return super.onContextItemSelected(item);
      }
    }

    // Every handled group returns true, even when its guard stopped it early, so the event is not
    // passed on.
    return true;
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }

    int id = view.getId();

    // Play resumes at the playlist's current index, or index 0 without a playlist, after handing
    // the list to the service.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(currentPlaylist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
          currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
        intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

        startService(intent);

        getEventName();
        getString(R.string.Audio178003_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio178003");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // With this playlist playing, the service moves to the previous track; otherwise only the
      // local cursor moves and the rows are redrawn, and nothing plays.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (currentPlaylist != null)
      {
        currentPlaylist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (currentPlaylist != null)
      {
        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between the two modes based on the saved preference, not on the playlist's field,
      // so the button follows what getSavedShuffleMode reports.
      if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each step.
      switch (getSavedRepeatMode())
      {
        case OFF:
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

          break;
        }
        case ONE_TRACK:
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

          break;
        }
        case ALL_TRACKS:
        {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

          break;
        }
        default:
        {
          break;
        }
      }
    }
  }

  // ******************************************************************************************* //
  // Inner classes
  // ******************************************************************************************* //

  // -------------------------------------------------------------------------------------------
  // AudioServiceReceiver
  // -------------------------------------------------------------------------------------------

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Applies playback broadcasts to the control strip. Every broadcast is ignored while the
     * service is not playing this activity's playlist.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
        intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

        // valueOf throws when the STATE extra is missing or unknown.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

        switch (playbackState)
        {
          case Playing:
          {
            // A full refresh also restarts the position ticker, which stopped reposting itself
            // while playback was paused.
            refreshPlayerState();

            updatePlayPauseButtons(true);

            resetBlink();

            break;
          }
          case Preparing:
          {
            // Preparing already shows Pause and a zeroed bar, so the controls respond before the
            // track is ready.
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            resetBlink();

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");

            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);

            if (blinker != null)
            {
              blinker.start();
            }

            break;
          }
          case Stopped:
          {
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");

            updatePlayPauseButtons(false);

            resetBlink();

            // The title is blanked after a stop unless it already shows "no track".
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }

            break;
          }
          default:
          {
            break;
          }
        }

        // Rows are redrawn after every state change so the playing marker and states stay current.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The seek position is also written to the label; a missing extra reads as 0.
          int seekPos = intent.getIntExtra(
            "pro.holy.bible.king.james.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormat.format(seekPos));
        }
      }
      else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String streamName = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");

        // An empty text becomes "no track". A real text arriving while the service is stopped and
        // a real title is showing blanks the title, matching the stopped case above.
        if (streamName == null || streamName.length() == 0)
        {
          streamName = getString(R.string.no_track);
        }
        else
        {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
          {
            streamName = "";
          }
        }

        setTrackTitle(streamName);
      }
      else if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
        && "pro.holy.bible.king.james.broadcast.ERROR".equals(action))
      {
        // The error message replaces the title; an error without a message leaves the title as it
        // is.
        String errorString = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");

        if (errorString != null)
        {
          setTrackTitle(errorString);
        }
      }
    }
  }

  // -------------------------------------------------------------------------------------------
  // AudioCacheServiceReceiver
  // -------------------------------------------------------------------------------------------

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  // -------------------------------------------------------------------------------------------
  // SetRingtoneReceiver
  // -------------------------------------------------------------------------------------------

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // -------------------------------------------------------------------------------------------
  // PlaylistManagerReceiver
  // -------------------------------------------------------------------------------------------

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Receives the playlist manager's results. Each success path takes the new list from the
     * manager's static slot, applies the saved modes, syncs it into the service and redraws the
     * list and icons.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before currentPlaylist is replaced: true only when a service exists and either
        // holds no list or holds the same playlist as the old one. So audioService is never null
        // when samePlaylist is used.
        boolean samePlaylist = true;

        if (audioService == null ||
          audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
        {
          samePlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist playlist = Audio178003_PlaylistManager.getLoadedPlaylist();

        if (playlist != null)
        {
          currentPlaylist = playlist;

          // The saved preferences override whatever modes the loaded file carried.
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          syncServicePlaylist(currentPlaylist);

          refreshList();

          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());

          // The loaded list is written back through the manager after every successful load.
          savePlaylistFile();

          // When the service was already on this playlist, it is switched to the new instance even
          // if syncServicePlaylist returned early.
          if (samePlaylist)
          {
            audioService.setPlaylist(currentPlaylist);

            audioService.startIndex = 0;
          }

          refreshPlayerState();

          // Resumes the paused-time blink, as onServiceConnected does, since the list object
          // changed under the UI.
          if (audioService != null && isPlayingCurrentPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinker != null)
            {
              blinker.start();
            }
          }
        }
      }
      else if ("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing usable was loaded, so the list is rebuilt from resources, which also starts the
        // spinner.
        expandPlaylist();
      }
      else if ("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean samePlaylist = true;

        if (audioService == null ||
          audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
        {
          samePlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist playlist = Audio178003_PlaylistManager.getLoadedPlaylist();

        if (playlist != null)
        {
          currentPlaylist = playlist;

          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          syncServicePlaylist(currentPlaylist);

          refreshList();

          updateShuffleIcon(getSavedShuffleMode());
          updateRepeatIcon(getSavedRepeatMode());

          if (samePlaylist)
          {
            audioService.setPlaylist(currentPlaylist);

            audioService.startIndex = 0;
          }
        }

        // The spinner stops whether or not a playlist came back.
        stopRefreshSpinner();
      }
      else if (!"pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");

        if (statusString != null)
        {
          // valueOf throws on an unknown status name; of the listed statuses only a failed
          // expansion changes the UI, by stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
            {
              break;
            }
            case ERROR_EXPANDING:
            {
              stopRefreshSpinner();

              break;
            }
            default:
            {
              break;
            }
          }
        }
      }
    }
  }

  // -------------------------------------------------------------------------------------------
  // CacheSyncTask
  // -------------------------------------------------------------------------------------------

  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute; doInBackground reads the activity's playlist and services
     * through it on a background thread.
     */
    Audio178003 activity;

    @Override
    protected Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.currentPlaylist;
      boolean updated = false;

      if (playlist != null && activity.cacheService != null)
      {
        // Queued downloads are started only on Wi-Fi.
        boolean wifiConnected = NetworkUtils.isWifiConnected();

        if (activity.audioService != null)
        {
          boolean playingList = activity.currentPlaylist.isSamePlaylist(
            activity.audioService.getPlaylist());

          // When the service is not on this playlist, each track is compared against
          // AudioItem.empty() for isCurrentTrack.
          AudioItem currentItem = playingList ?
            activity.audioService.getCurrentItem() :
            AudioItem.empty();

          int trackCount = activity.currentPlaylist.size();

          for (int track = 0; track < trackCount && !isCancelled(); track++)
          {
            AudioItem item = activity.currentPlaylist.getItem(track);

            if (item == null)
            {
              continue;
            }

            String fromUri = item.uri;

            boolean isCurrentTrack = item.isSameAs(currentItem);

            if (activity.cacheService.hasEntry(fromUri))
            {
              CacheItem cacheItem = activity.cacheService.getItem(fromUri);

              // The downloaded flag is checked against the file on disk. A flagged entry whose
              // file is gone is unflagged, and an entry in state DOWNLOADED without the flag is
              // flagged if the file exists or reset to NONE if not.
              if (cacheItem.downloaded)
              {
                // If the file no longer exists, mark it as not downloaded
                if (!activity.cacheFileExists(fromUri))
                {
                  activity.cacheService.setItemDownloaded(fromUri, false);

                  updated = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (activity.cacheFileExists(fromUri))
                {
                  activity.cacheService.setItemDownloaded(fromUri, true);
                }
                else
                {
                  activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                }

                updated = true;
              }

              // The state comes from the CacheItem fetched above.
              CacheItem.CacheState state = cacheItem.state;

              if (wifiConnected && state == CacheItem.CacheState.QUEUED)
              {
                if (item.isCacheable() && !item.type.isLive())
                {
                  activity.cacheService.downloadFile(item.uri);
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                && (!playingList || !isCurrentTrack))
              {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);

                updated = true;
              }
            }

            // The current track's state follows the service: STREAMING or PLAYING while playing,
            // PAUSED when paused; a stopped service leaves it unchanged.
            if (playingList && isCurrentTrack)
            {
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                {
                  activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                }
                else
                {
                  activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                }

                updated = true;
              }
              else if (activity.audioService.isPaused())
              {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);

                updated = true;
              }
            }
          }
        }
        else
        {
          // Audio service is not active, only check the downloaded files

          int trackCount = activity.currentPlaylist.size();

          // Without the service only the downloaded flags are reconciled; entries that already
          // match the disk are skipped with continue, so updated is set only on a change.
          for (int track = 0; track < trackCount && !isCancelled(); track++)
          {
            AudioItem item = activity.currentPlaylist.getItem(track);

            if (item == null)
            {
              continue;
            }

            String fromUri = item.uri;

            if (!activity.cacheService.hasEntry(fromUri))
            {
              continue;
            }

            CacheItem cacheItem = activity.cacheService.getItem(fromUri);

            if (cacheItem.downloaded)
            {
              if (activity.cacheFileExists(fromUri))
              {
                continue;
              }

              activity.cacheService.setItemDownloaded(fromUri, false);
            }
            else
            {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
              {
                continue;
              }

              if (activity.cacheFileExists(fromUri))
              {
                activity.cacheService.setItemDownloaded(fromUri, true);
              }
              else
              {
                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
              }
            }

            updated = true;
          }
        }
      }
      else if (activity.currentPlaylist != null)
      {
        AudioCacheService cacheService = activity.cacheService;
      }

      // Tells onPostExecute whether any cache entry changed.
      return new Boolean(updated);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      Boolean boxedUpdated = (Boolean) result;

      // Runs on the UI thread; the rows are redrawn only when the task was not cancelled and
      // something changed.
      if (!isCancelled() && boxedUpdated && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }

  // -------------------------------------------------------------------------------------------
  // Activity Methods
  // -------------------------------------------------------------------------------------------

  @Override
  public final String[] getActivityClasses()
  {
    // Class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType()
  {
    // Fixed type string reported to the superclass.
    return "Audio";
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio178003_activity_title);
  }

  @Override
  protected final void setContentLayout()
  {
    // The shared audio_main layout hosts the list, the controls stub and the ad area.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final void applyColors(int primaryColor, int secondaryColor)
  {
    // -1 for the primary colour leaves the controls background alone; the secondary colour always
    // goes to applyTheme, where it becomes the tint for the buttons and labels.
    if (primaryColor != -1)
    {
      controlsColor = primaryColor;

      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

      if (controls != null)
      {
        controls.setBackgroundColor(controlsColor);
      }
    }

    applyTheme(secondaryColor);
  }

  /**
   * Inflates the controls, wires the buttons and list, restores saved state, then either builds
   * the playlist from resources at once or asks the playlist manager to load it. Service binding
   * waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio178003_activity_title);

    // The controls live in a ViewStub; NO_ID as the inflated id lets the inflated layout keep its
    // own root id.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);

      View controlsInflated = controlsStub.inflate();

      if (controlsInflated == null)
      {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Buttons go through the same listener; any missing button is skipped.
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

    ImageButton button = (ImageButton) findViewById(R.id.prev);

    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);

    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);

    if (button != null)
    {
      button.setOnClickListener(this);
    }

    // The RecyclerView is required here: it is used without a null check in this method and in
    // refreshList, playTrack and the receivers.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    boolean restoringTrackInfo;

    // A saved pendingItem counts as restoring track info, so a fetch in progress at recreation
    // behaves like an open info dialog.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      showingTrackInfo = restoringTrackInfo;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingItem != null)
      {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

      trackInfoYear = savedInstanceState.getString("TrackInfoYear");

      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt(
        "TrackInfoScrollY",
        0);

      statusText = savedInstanceState.getString("StatusText");

      // The restored title is shown at once, before the service connects and may replace it.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();

    // The auto-play extra is read only on a fresh start, so a rotation does not replay the track.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra(
        "AutoPlayTrack",
        -1);

      intent.getBooleanExtra(
        "fromNotification",
        false);
    }

    autoPlayFirst = false;

    // When the manager is not already loading, this activity chooses the loading path; otherwise
    // it waits for the manager's broadcasts.
    if (!Audio178003_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(
        this,
        R.array.Audio178003_track_types,
        R.array.Audio178003_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;

        // The JSON file may be 86400000 ms (24 hours) old; while track info is showing or being
        // restored the max age is 0.
        long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

        Intent loadIntent = new Intent(
          "pro.holy.bible.king.james.Audio178003.PlaylistManager.action.LOAD",
          null,
          this,
          Audio178003_PlaylistManager.class);

        loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178003_playlist.json");
        loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
      }
      else
      {
        // A list that needs no expansion is built straight from the resource arrays and shown at
        // once, without waiting for the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio178003/playlist_513723_552196_178003";

        Playlist.PlaylistExpander trackExpander = expander.fromResources(
          this,
          R.array.Audio178003_track_files,
          R.array.Audio178003_track_titles,
          R.array.Audio178003_track_descriptions,
          R.array.Audio178003_track_types);

        trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackExpander.shuffleMode = getSavedShuffleMode();
        trackExpander.repeatMode = getSavedRepeatMode();
        trackExpander.ownerClassName = getClass().getName();

        currentPlaylist = trackExpander.build();

        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // On a fresh start the flags are recomputed from resources; after recreation the restored
        // values are kept.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio178003_track_types,
          R.array.Audio178003_track_files);
      }

      // A running expansion shows the spinner, or queues it until the menu exists.
      if (Audio178003_PlaylistManager.isExpanding(this))
      {
        startRefreshSpinner();
      }
    }

    // Hardware volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);

    AdManager.load();

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // -1 makes applyTheme derive the colours from the toolbar theme.
    applyTheme(-1);
  }

  /**
   * Binds the playback service unless bound or already binding, binds the cache service, registers
   * the three receivers, then redraws the controls from whatever state is known.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending)
    {
      bindPending = true;

      // The START action with PLAYER_TYPE 0 is the intent used to bind; the connection callback
      // does the rest.
      Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
      intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      // Lists the playback actions AudioServiceReceiver handles; TRACK_CHANGED is registered but
      // has no branch of its own there.
      IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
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

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
      filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
      // Covers every playlist manager result, including PLAYLIST_SAVED, which
      // PlaylistManagerReceiver ignores.
      IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("pro.holy.bible.king.james.Audio178003.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Runs before the service connects, so it usually shows the reset state until
    // onServiceConnected refreshes it.
    refreshPlayerState();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Ads resume on restart only for expandable playlists.
    if (playlistExpandable)
    {
      AdManager.resume();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Saves the list position on every pause, so refreshList can restore it after recreation.
    saveListState();

    retainingInstance = false;
  }

  /**
   * Saves the playlist unless the manager is already saving, cancels cache sync, unbinds both
   * services and unregisters every receiver, so no broadcast updates a stopped screen.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio178003_PlaylistManager.isSaving(this))
    {
      savePlaylistFile();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound)
    {
      // bindPending is cleared together with serviceBound, so the next onStart binds again.
      unbindService(playerConnection);

      serviceBound = false;
      bindPending = false;
    }

    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping these references stops the position ticker at its next run and makes the views be
    // looked up again after a restart.
    titleView = null;
    seekBar = null;

    resetBlink();
    stopRefreshSpinner();
  }

  @Override
  protected void onDestroy()
  {
    // A metadata task still running is cancelled so it does not post results to a destroyed
    // activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks the instance as retained across a configuration change; onPause clears the flag.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the track info and title state under the keys that onCreate reads back. The scroll
   * offset is taken live from the dialog's ScrollView while it is shown.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();

        // The offset is written only while the dialog is showing; otherwise the key is absent and
        // onCreate reads 0.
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With showShare set, the share action is forced onto the toolbar with the share icon;
    // otherwise it is removed.
    if (showShare)
    {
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
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists; a spinner request made before the
    // menu existed starts here.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady)
      {
        startRefreshSpinner();
      }
    }
    else
    {
      refreshItem = null;

      menu.removeItem(R.id.refresh);
    }

    // Menu creation finishes in the superclass helper, which receives the same inflater.
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    Playlist.ShuffleMode mode;

    switch (item.getItemId())
    {
      // Always answers with a "no current track" toast.
      case R.id.goto_current_track:

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        break;
      case R.id.refresh:

        // The list position is saved before the list is rebuilt, so refreshList can scroll back to
        // it.
        saveListState();

        expandPlaylist();

        getEventName();
        getString(R.string.Audio178003_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio178003");

        Analytics.logEvent("Audio", "Refresh", null);

        break;

      // The repeat items need a playlist; without one they go to the superclass.
      case R.id.repeat_mode_all:
      {
        if (currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }

        break;
      }
      case R.id.repeat_mode_off:
      {
        if (currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }

        break;
      }
      case R.id.repeat_mode_single:
      {
        if (currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }

        break;
      }
      case R.id.share:

        String text = "";

        // Share text prefers the service's now-playing text plus the uri of a shareable current
        // item; failing that it uses the playlist's current item; failing both, the display name.
        if (audioService != null && audioService.hasTrack())
        {
          String streamName = audioService.getNowPlayingText();

          if (streamName != null &&
              streamName.length() > 0 &&
              !streamName.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, streamName);
          }

          AudioItem audioItem = audioService.getCurrentItem();

          if (audioItem != null && audioItem.isShareable())
          {
            if (text.length() > 0)
            {
              text += " ";
            }

            text += audioItem.uri;
          }
        }
        else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
        {
          text = getListeningText(currentPlaylist.getCurrentItem());
        }

        if (text.length() == 0)
        {
          text = getString(R.string.listening_to, DisplayNames.getName(this, displayNameIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);

        break;
      case R.id.shuffle_mode_off:

        mode = Playlist.ShuffleMode.SEQUENTIAL;

        setShuffleMode(mode, null);

        // handled stays false after setting the mode, so the item is also passed to the
        // superclass.
        handled = false;

        break;
      case R.id.shuffle_mode_on:

        mode = Playlist.ShuffleMode.SHUFFLE;

        setShuffleMode(mode, null);

        handled = false;

        break;
      case R.id.stop:

        if (audioService != null)
        {
          Intent serviceIntent = new Intent(
            audioService.getStopAction(),
            null,
            this,
            audioService.getClass());

          startService(serviceIntent);
        }

        break;
      default:
      {
        handled = false;

        break;
      }
    }

    if (!handled)
    {
      if (!super.onOptionsItemSelected(item))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens; OFF and any unknown repeat mode check the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleMenuItem != null)
    {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

      if (shuffleMenu != null)
      {
        int shuffleItemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off :
          R.id.shuffle_mode_on;

        MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);

        if (shuffleItem != null)
        {
          shuffleItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

    if (repeatMenuItem != null)
    {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();

      if (repeatMenu != null)
      {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;

        switch (mode)
        {
          case ONE_TRACK:
          {
            repeatItemId = R.id.repeat_mode_single;

            break;
          }
          case ALL_TRACKS:
          {
            repeatItemId = R.id.repeat_mode_all;

            break;
          }
          default:
          {
            break;
          }
        }

        MenuItem repeatItem = repeatMenu.findItem(repeatItemId);

        if (repeatItem != null)
        {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * DIALOG_TRACK_INFO inflates a fresh trackInfoView whose rows onPrepareDialog fills;
   * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops the metadata
   * task.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    switch (dialogId)
    {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Clearing the flag on OK or cancel stops onSaveInstanceState from recording the
            // dialog as open.
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        })
        .create();
      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancel removes the dialog only while a task exists; the pending item is dropped with
            // it so a recreated activity does not restart the fetch.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        return progressDialog;
      }
      default:
      {
        return super.onCreateDialog(dialogId);
      }
    }
  }

  /**
   * Starts the metadata fetch each time the progress dialog is shown. Live items query the stream,
   * asset items read an asset file descriptor, and other items pass their uri; each result is
   * delivered through a listener.
   */
  @Override
  protected void onPrepareDialog(int dialogId, final Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);

    switch (dialogId)
    {
      case DIALOG_GETTING_TRACK_INFO:
      {
        final AudioItem audioItem = pendingItem;

        // With no item, the progress dialog's removal is posted, so it runs after this prepare
        // call returns.
        if (audioItem == null)
        {
          if (handler != null)
          {
            handler.post(new Runnable() {
              @Override
              public void run()
              {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }

          Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");

          break;
        }

        if (audioItem.type.isLive())
        {
          // A live item whose uri equals lastBadHtml, or has no uri, skips the network query and
          // shows the dialog with empty metadata.
          if (!isNotLastBad(audioItem.uri))
          {
            showTrackInfo(audioItem, StreamMetadata.empty());
          }
          else
          {
            pendingItem = audioItem;

            StreamInfoTask.ResultListener streamMetadataListener = new StreamInfoTask.ResultListener()
            {
              @Override
              public void onResult(StreamMetadata result)
              {
                showTrackInfo(audioItem, result);
              }
            };

            StreamInfoTask streamInfoTask = new StreamInfoTask(streamMetadataListener);

            // Stored so the progress dialog's cancel and onDestroy can cancel it.
            trackInfoTask = streamInfoTask;

            streamInfoTask.execute(new String[]{audioItem.uri});
          }

          break;
        }

        pendingItem = audioItem;

        // The result goes to Audio178003TrackInfoListener, which receives this activity and the
        // item.
        TrackInfoListener metadataListener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(TrackMetadata result)
          {
            new Audio178003TrackInfoListener(Audio178003.this, audioItem).onTrackInfo(result);
          }
        };

        if (audioItem.isAsset())
        {
          TrackInfoTask assetInfoTask = new TrackInfoTask(metadataListener);

          trackInfoTask = assetInfoTask;

          try
          {
            String uri = audioItem.uri;
            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
            // Asset paths are prefixed with the playlist folder when it is non-empty; for example
            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
            String filename = folder != null && !"".equals(folder) ?
              folder + "/" + uri :
              uri;

            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
          }
          catch (IOException e)
          {
            e.printStackTrace();

            trackInfoTask = null;
            pendingItem = null;

            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              });
            }
          }

          break;
        }

        TrackInfoTask fileInfoTask = new TrackInfoTask(metadataListener);

        trackInfoTask = fileInfoTask;

        // Items that are neither live nor assets pass their uri string to the task.
        fileInfoTask.execute(new String[]{audioItem.uri});

        break;
      }
      case DIALOG_TRACK_INFO:

        // Fills the dialog only while it is meant to be showing. Artist, album, year, the
        // trackInfoShoutcast block and description each show their heading, divider and text only
        // when non-empty, and are hidden otherwise.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView textView;
          View heading;
          View line;

          textView = (TextView) trackInfoView.findViewById(R.id.title_text);

          if (textView != null)
          {
            // An empty title shows the "track has no title" string instead of a blank line.
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle :
              getString(R.string.track_has_no_title);

            textView.setText(title);
          }

          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
              line.setVisibility(View.GONE);
            }

            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
              line.setVisibility(View.GONE);
            }

            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
              line.setVisibility(View.GONE);
            }

            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
              line.setVisibility(View.GONE);
            }

            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null)
              {
                // The saved offset is reapplied after layout, since scrolling before the text is
                // measured would not hold; it is restored only when a description is shown.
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
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
              line.setVisibility(View.GONE);
            }

            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }

        break;
    }
  }
}
