/*
 * Drives one audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView,
 * and steers a bound AudioService mostly through start-service intents while a bound
 * AudioCacheService tracks downloads. When no load is already running, onCreate either asks
 * Audio178009_PlaylistManager to load a saved playlist, which the PLAYLIST_LOADED broadcast later
 * installs, or builds one at once from resource arrays and calls refreshList. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters, so service-driven UI updates arrive only between those two calls. Shuffle and
 * repeat modes are persisted in SharedPreferences and mirrored into both the activity's playlist
 * and the service's playlist. Context-menu actions, a two-step permission flow for ringtones and a
 * pair of track-info dialogs complete the screen.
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
 * One object serves as the click listener for the transport and mode buttons and as the
 * PlaylistAdapter's row-click and context-menu listener; refreshList passes this activity three
 * times to the adapter constructor, so row events come back to onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio178009 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
   /**
    * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog flow: GETTING_TRACK_INFO
    * is an indeterminate progress dialog whose preparation starts the metadata fetch, and
    * showTrackInfo later removes it and shows TRACK_INFO with the result.
    */
   private static final int TRACK_INFO_DIALOG_ID = 2;
   private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
   /**
    * Request code for the system write-settings screen, checked in onActivityResult; it has to
    * differ from the ringtone group ids 1 to 3, which are reused as runtime-permission request
    * codes.
    */
   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

   /**
    * Both service references are set only inside the ServiceConnection callbacks, so they are null
    * until binding completes; code that touches them checks for null first, except right after
    * assignment in the callbacks themselves.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * Local broadcast manager used to register and unregister the three receivers in onStart and
    * onStop; the receivers only hear broadcasts sent through the same in-process manager.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Receivers are created and registered in onStart only when null, and set back to null after
    * unregistering in onStop, so the null check doubles as a registered flag.
    */
   private AudioServiceReceiver audioServiceReceiver;

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Inflated once by onCreateDialog for TRACK_INFO_DIALOG_ID and filled by onPrepareDialog from
    * the trackInfo strings below; those strings and the scroll offset are saved in
    * onSaveInstanceState so a recreated activity can redisplay the same info.
    */
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * True while the info dialog is up; cleared by its yes button and cancel listener, and saved so
    * onPrepareDialog refills the dialog after recreation.
    */
   boolean showingTrackInfo;
   /**
    * Item whose metadata is being fetched; set before the progress dialog is shown, read by
    * onPrepareDialog, and cleared by showTrackInfo, by cancelling the progress dialog, by a failed
    * asset open and in onDestroy.
    */
   AudioItem pendingItem;
   /**
    * Stream URI compared by isDifferentFromLastBad; when a live item's URI equals it,
    * onPrepareDialog skips the stream query and shows empty metadata. It is restored from and
    * saved to instance state.
    */
   volatile String lastBadHtml;
   /**
    * Set when a refresh spin is requested before the refresh menu item exists, so
    * onCreateOptionsMenu can start the spin once it finds the item; saved across recreation.
    */
   private boolean refreshSpinning;
   /**
    * Whether the refresh action stays in the options menu; it is true only for expandable
    * playlists, decided in onCreate or restored from saved state.
    */
   private boolean needRefresh;
   private MenuItem refreshItem;
   /**
    * Currently running metadata task, kept so the progress dialog's cancel listener and onDestroy
    * can cancel it; null when no fetch is in flight.
    */
   TrackInfoTask infoTask;

   /**
    * Mirror of the text last put on the title view by setTrackTitleText; other code compares it
    * with R.string.no_track to decide whether service text may replace it, and it is saved in
    * instance state.
    */
   private String statusText;

   /*
   * These changes get saved to SharedPreferences:
   * the shuffle mode
   * the repeat mode
   * the first visible track index
   * the current track index
   * the player state
   */

   private Playlist playlist;
   /**
    * Passed to DisplayNames.getName to build fallback share text when no track text could be
    * formed; this class keeps it at -1.
    */
   int lastTrack = -1;
   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private TextView titleView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * One Toast is reused so that repeated taps on the mode buttons replace the shown message
    * instead of queueing one toast per tap.
    */
   private Toast toast = null;

   /**
    * serviceBound is set in onServiceConnected and cleared in onStop or when the connection drops;
    * bindPending marks a bindService call awaiting its callback so onStart and playTrack don't
    * bind twice, and is reset only in onStop.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;

   /**
    * Track the interrupted ringtone flow across dialogs and system screens: the ringtone group id
    * (1 to 3) and the row index. -1 in both means nothing is pending, and each path that gives up
    * or finishes resets both.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * Gate which context-menu entries onCreateItemContextMenu adds and which selections
    * onContextItemSelected honours; as initialised here only sharing is enabled.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;

   /**
    * Read in onCreateOptionsMenu: true pins the share action to the toolbar with its icon, false
    * removes it from the menu.
    */
   private boolean shareVisible = true;

   /**
    * True when the track resources must be expanded through the playlist manager; it selects the
    * load path in onCreate, keeps the refresh action, triggers a save in onStop and resumes ads in
    * onRestart.
    */
   private boolean playlistExpandable;
   private boolean isRetaining;
   private CacheRequest activeTask;
   /**
    * Background reconcile task started when the cache service connects and cancelled in onStop;
    * cacheConnected tells onStart whether a new bind is needed.
    */
   private CacheSyncTask cacheSyncTask;
   private boolean cacheConnected;

   /**
    * Phase of the paused-time blink, flipped on every blinker tick.
    */
   private boolean blinkVisible = false;

   /**
    * Created during field initialisation on the thread that builds the activity, the main thread,
    * so runnables posted from task callbacks run on the UI thread and may touch dialogs and views.
    */
   private final Handler handler = new Handler();

   /**
    * Set once in onCreate from the default display's rotation.
    */
   private int displayRotation = -1;

   /**
    * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 meaning none;
    * autoPlayPending asks for track 0. Whichever of onServiceConnected and refreshList first sees
    * both a playlist and a bound service consumes the request.
    */
   private int autoPlayTrack = -1;
   private boolean autoPlayPending;

   /**
    * Static, so the ad helper is shared by every instance of this activity; shouldShowAds consults
    * it.
    */
   private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
   private static boolean sEnabled = true;

   /**
    * Yes and no share one listener, which tells them apart by the which argument; the cancel
    * listener covers back presses and outside taps, so callers reset their pending state on all
    * three exits.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Builds the share text "title (album, artist, year)", leaving out empty parts, and appends the
    * URI for shareable items; with no title it uses the bare URI. Example: title "A", no album,
    * artist "B", year "1999" gives "A (B, 1999)". The text is always wrapped by
    * R.string.listening_to, even for a null item, where the inserted part is empty.
    */
   private String formatTrackText(AudioItem item)
   {
      String trackText = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Parentheses are added only when at least one of album, artist or year is non-empty;
            // otherwise the title stands alone.
            if (hasAlbum || hasArtist || hasYear)
            {
               trackText = title + " (";
               if (hasAlbum)
               {
                  trackText += album;
                  if (hasArtist)
                     trackText += ", " + artist;
                  if (hasYear)
                     trackText += ", " + year;
               }
               else if (hasArtist)
               {
                  trackText += artist;
                  if (hasYear)
                     trackText += ", " + year;
               }
               else if (hasYear)
                  trackText += year;

               trackText += ")";
            }
            else
               trackText = title;

            if (item.isShareable())
            {
               if (trackText.length() > 0)
                  trackText += " ";
               trackText += item.uri;
            }
         }
         else
         {
            // No title: the URI alone is the track text, whether or not the item is shareable.
            final String uri = item.uri;
            if (uri != null && uri.length() > 0)
               trackText = item.uri;
         }
      }
      return getString(R.string.listening_to, trackText);
   }

   /**
    * SHUFFLE changes only the tint to the accent colour and keeps the current drawable; both other
    * branches reset the drawable and tint it with the secondary colour to show shuffle off.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         switch (shuffleMode)
         {
            case SHUFFLE:
               shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the activity's playlist and to the service's playlist separately, as they
    * can be different objects, then persists it under PLAYLIST_MODE, which getSavedShuffleMode
    * reads back as the value shown in icons and menus.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (audioPlaylist != null)
      {
         audioPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // When a local playlist exists and hasSameOrder reports the service copy already in
            // its order (for example the same object just shuffled above), the service list is not
            // shuffled again; with no local playlist the service list is always shuffled.
            boolean shufflePlaylist = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
            if (shufflePlaylist)
               audioPlaylist.shuffle();
         }
      }

      updateShuffleIcon(shuffleMode);
      // Preferences are written after both playlists change, so a later getSavedShuffleMode
      // returns the mode just applied.
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            String shuffleModeStr = shuffleMode.name();
            editor.putString("PLAYLIST_MODE", shuffleModeStr);
            editor.commit();
         }
      }

      // Menu selections pass a null toast and stay silent; the shuffle button passes a message.
      if (toast != null && toast.length() > 0)
         showToast(toast);
   }

   /**
    * Null or empty messages are ignored; the toast is created lazily with empty text and then
    * re-texted and re-shown on each call.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
    * drawable and differ only by tint, accent for on and secondary for off.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         switch (repeatMode)
         {
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case OFF:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Unlike shuffle, repeat reaches the service through setRepeatMode instead of its playlist
    * field; the mode is persisted under REPEAT_MODE, which getSavedRepeatMode reads.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;
      updateRepeatIcon(repeatMode);

      // Saving happens even when neither service nor playlist exists, so the choice survives until
      // a playlist loads.
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            String repeatModeStr = repeatMode.name();
            editor.putString("REPEAT_MODE", repeatModeStr);
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0)
         showToast(toast);
   }

   /**
    * Reads the saved modes, not the playlist, so the icons show the user's choice even before any
    * playlist has loaded.
    */
   private void updateModeIcons()
   {
      updateShuffleIcon(getSavedShuffleMode());
      updateRepeatIcon(getSavedRepeatMode());
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
    * the service holds this activity's playlist, so playback of a different list leaves the play
    * button up.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean isPlaying = playing && isPlaylistPlaying();

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         if (isPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (isPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * A null value never counts as different, so a live item with a null URI goes straight to the
    * empty-metadata path in onPrepareDialog.
    */
   private boolean isDifferentFromLastBad(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Maps the URI to a cache file path through the cache service and checks the file on disk;
    * false when the cache service is not bound or the URI is null or empty. CacheSyncTask calls
    * this from its background thread.
    */
   private boolean isCachedFilePresent(String filePath)
   {
      return cacheService != null && filePath != null && filePath.length() > 0
            && new File(cacheService.getFilePath(filePath)).exists();
   }

   // *** PERMISSIONS ***

   private void checkPermissionAndSetRingtone(int ringtoneType, int trackIndex)
   {
      // The ringtone type here is a context-menu group id, reused below as the permission request
      // code so onRequestPermissionsResult can tell ringtone, notification and alarm apart; the
      // row index is parked for that callback.
      pendingRequestCode = ringtoneType;
      pendingTrackIndex = trackIndex;

      final String[] permissions = new String[1];
      permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

      final int requestCode = ringtoneType;

      // Runtime WRITE_EXTERNAL_STORAGE check; when it is missing, the action runs later in
      // onRequestPermissionsResult, which also clears the pending fields.
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // When the system wants a rationale, the user is asked first; only the yes button goes on
         // to the system request, using pendingRequestCode, while no and cancel drop the parked
         // request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio178009.this, permissions, pendingRequestCode);
                        break;

                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialogInterface)
               {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };

            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, listener, cancelListener);
         }
         else
            ActivityCompat.requestPermissions(this, permissions, requestCode);

         // Returns with the pending fields still set, since the permission answer arrives later in
         // a callback.
         return;
      }
      else
      {
         // Permission already held: the group id maps to a RingtoneManager type and the work runs
         // now; an id outside 1 to 3 matches no case and does nothing.
         switch (ringtoneType)
         {
            case RINGTONE_CONTEXT_MENU_GROUP_ID:
               setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
               setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case ALARM_CONTEXT_MENU_GROUP_ID:
               setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
      }
      // After an immediate attempt nothing is pending any more.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;

      return;
   }

   /**
    * Before API 23 WRITE_SETTINGS is granted at install time, so only Marshmallow and later need
    * Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
      boolean hasPermission = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         hasPermission = Settings.System.canWrite(this);
      return hasPermission;
   }

   /**
    * Write-settings access cannot be asked for with a runtime dialog. After the user agrees, the
    * system settings screen for this package opens, and the outcome is examined in
    * onActivityResult under WRITE_SETTINGS_REQUEST_CODE; no or cancel drop the parked request.
    */
   private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
   {
      pendingRequestCode = ringtoneType;
      pendingTrackIndex = trackIndex;

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;

               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package: URI makes the settings screen open on this app's own entry.
                  intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                  break;

               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };
      String message = getString(R.string.write_settings_permission_request);

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         public void onCancel(DialogInterface dialogInterface)
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };

      showConfirmDialog(message, listener, cancelListener);
   }

   /**
    * The settings screen's resultCode is not consulted; the permission is re-checked directly, and
    * if now granted the parked request continues with the storage-permission step. Otherwise the
    * parked values are dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
      {
         if (canWriteSettings())
         {
            // Both values must be set; a parked index of -1 would skip resuming.
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
               checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   // *** THEMING ***

   private int controlsColor;
   /**
    * Tint for the play, pause, previous and next buttons, the title and time texts and the on
    * state of the mode icons; secondaryColor tints the off state. applyThemeColors replaces both.
    */
   private int accentColor = -536870913;
   private int secondaryColor = -536870913;

   /**
    * A primaryColor of -1 means no colour was given: the toolbar theme's primary text colour
    * becomes the accent if the theme defines a toolbar theme, and otherwise the accent keeps its
    * previous value. The secondary colour starts equal to the accent and is then derived from it
    * by ThemeUtils when a toolbar theme exists.
    */
   private void applyThemeColors(int primaryColor)
   {
      if (primaryColor == -1)
      {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            primaryColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            accentColor = primaryColor;
         }
      }
      else
         accentColor = primaryColor;

      // Set before the lookup so it still has a value when no toolbar theme is defined.
      secondaryColor = accentColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
          Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
          secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarContext, accentColor);
      }

      // Views are looked up fresh each time and missing ones skipped, so this works whether or not
      // the controls stub has been inflated yet.
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null)
         playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null)
         pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setTextColor(accentColor);

      TextView currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setTextColor(accentColor);

      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null)
         prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null)
         nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
         shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null)
         repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      TextView totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setTextColor(accentColor);
   }

   /**
    * A toolbar colour of -1 leaves the controls' background untouched; the image colour goes on to
    * applyThemeColors, where -1 again means use the theme.
    */
   @Override
   protected final void applyColors(int toolbarColor, int imageColor)
   {
      if (toolbarColor != -1)
      {
         controlsColor = toolbarColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null)
            controls.setBackgroundColor(controlsColor);
      }

      applyThemeColors(imageColor);
   }

   // *** RINGTONES ***

   private String getRingtoneTypeLabel(int type)
   {
      // Expects a RingtoneManager TYPE_ value, not a context-menu group id; any other value throws
      // IllegalArgumentException, so callers must map group ids first.
      int resId = 0;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(resId);
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid and
    * the item is not live; each failure shows a long toast and stops. The work itself is done by
    * SetRingtoneService, started with the item, the playlist folder and the ringtone type as
    * extras.
    */
   private void setAsRingtone(int trackIndex, int ringtoneType)
   {
      String externalStorageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
      {
         if (playlist != null)
         {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null)
            {
               // Live streams have no file to install, so they are refused for every type.
               if (item.type.isLive())
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
               else
               {
                  // Notification and alarm sounds are allowed on devices without telephony; only
                  // the ringtone type needs phone hardware.
                  if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  else
                  {
                     // The item travels as an intent extra, so the service receives its own
                     // parcelled copy rather than this playlist's object.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                     startService(intent);
                  }
               }
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
   }

   // *** PLAYER CONTROL ***

   private ServiceConnection audioConnection = new ServiceConnection()
   {
      // Runs on the main thread once bindService succeeds. It either hands the local playlist to
      // an empty service or, when the service holds the same list, adopts the service's object so
      // both sides share one current index; then it performs any queued auto-play and refreshes
      // the mode icons.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // Bound to AudioService, cast the IBinder and get the service instance
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         updatePlaybackUi();

         // The service may have been left paused on this playlist while the activity was away, so
         // the time starts blinking again.
         if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            startTimeBlink();

         if (playlist != null && audioService != null)
         {
            Playlist audioPlaylist = audioService.getPlaylist();
            // Empty service: it gets our playlist with auto-play off, so binding alone never
            // starts audio.
            if (audioPlaylist == null || audioPlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else
            {
               // Same playlist: switching to the service's object makes the current index and
               // player state reflect what is really playing, and the adapter is pointed at it
               // too.
               if (playlist.isSamePlaylist(audioPlaylist))
               {
                  playlist = audioPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(audioPlaylist);
               }
            }

            // An index from the launching intent wins over the pending flag; both are consumed
            // here so refreshList won't start playback again. With no playlist yet this block is
            // skipped and refreshList handles the request later.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else
            {
               if (autoPlayPending)
               {
                  playTrack(0);
                  autoPlayPending = false;
               }
            }
         }

         updateModeIcons();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // The system calls this only when the connection is lost unexpectedly, not after
         // unbindService; only the flag is cleared.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Switches the cache service to the shared cache file, merges this screen's own cache file
      // into it, then starts CacheSyncTask to reconcile the cache entries with files on disk and
      // the player's state.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // Bound to AudioCacheService, cast the IBinder and get the service instance
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheConnected = true;

         // switchTo must run before loadAndMerge so the merge lands in the shared cache file.
         cacheService.switchTo("audio_cache.dat");
         cacheService.loadAndMerge("Audio178009_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio178009.this;
         cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheConnected = false;
         // activeTask is dropped because requests made through the lost service connection cannot
         // be followed further.
         activeTask = null;
      }
   };

   /**
    * Besides stopping the timer it forces the time text visible, so a stop during the invisible
    * phase doesn't leave the time hidden.
    */
   private void stopTimeBlink()
   {
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Nothing here resets the visibility; stopTimeBlink does that when the blink ends.
    */
   private void startTimeBlink()
   {
      if (blinker != null)
         blinker.start();
   }

   // Toggles the current time display on each tick while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            // INVISIBLE rather than GONE keeps the text's layout space, so the neighbouring
            // controls don't shift on each tick.
            int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(visibility);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * True whenever the service's playlist is the same list as ours, whatever the playback state,
    * so a stopped service still counts. The UI updates from service broadcasts are all gated on
    * this.
    */
   private boolean isPlaylistPlaying()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Refreshes the seek bar, times, title and buttons from the service. Only when this playlist is
    * in the service is seeking enabled and, while playing, the one-second progressUpdater loop
    * started; otherwise everything resets to 0:00 with the no_track title and rows are redrawn.
    */
   private void updatePlaybackUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         boolean playlistPlaying = audioService != null && isPlaylistPlaying();
         if (playlistPlaying)
         {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when it is unset or shows no_track, so an error
               // message from the service stays visible.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                  setTrackTitleText(audioService.getNowPlayingText());

               int position = audioService.getPosition();
               // getPosition and getDuration return -1 when unknown; both values then show as
               // 0:00, and a known value is formatted by TimeFormat.
               String positionString = position != -1 ? TimeFormat.format(position) : "0:00";

               seekBar.setProgress(position != -1 ? position : 0);
               setCurrentTimeText(positionString);

               int duration = audioService.getDuration();
               String durationString = duration != -1 ? TimeFormat.format(duration) : "0:00";
               setTotalTimeText(durationString);

               // Kicks off the self-reposting progressUpdater one second from now.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
               seekBar.setProgress(0);

            // Only user drags seek: programmatic setProgress calls arrive with fromUser false and
            // are ignored. The time label follows the thumb even when the service has meanwhile
            // moved to another playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // set current time
                  if (fromUser && audioService != null)
                  {
                     boolean playlistPlaying = isPlaylistPlaying();
                     if (playlistPlaying)
                        audioService.seekTo(progress);

                     String timeString = TimeFormat.format(progress);
                     setCurrentTimeText(timeString);
                  }
               }

               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // Disabling the bar stops drags from sending seeks for a playlist the service isn't
            // playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            String timeString = "0:00";
            setCurrentTimeText(timeString);
            setTotalTimeText(timeString);

            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();

            // Rows are redrawn so per-row playback state shown by the adapter is cleared as well.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Keeps statusText in step with the label, so the no_track comparisons elsewhere and the saved
    * instance state match what is displayed.
    */
   private void setTrackTitleText(String text)
   {
      statusText = text;
      if (titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setText(text);
   }

   /**
    * The time views are cached on first lookup; onStop doesn't clear this cache, only titleView
    * and seekBar.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * Reset for a stopped track: bar at 0 and current time 0:00, leaving the total time as it was.
    */
   private void resetProgress()
   {
      if (seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }

   /**
    * Polls the service once a second and stops rescheduling when isPlaying turns false; a null
    * seekBar, cleared in onStop, also ends the loop.
    */
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         if (audioService == null)
            return;

         if (seekBar != null)
         {
            int position = audioService.getPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               String trackTime = TimeFormat.format(position);
               setCurrentTimeText(trackTime);
            }
            else
            {
               // Here position is -1; the progress bar clamps it to 0 and the label shows 0:00.
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }

            // Keep updating while playing
            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000L);
         }
      }
   };

   /**
    * Marks the index current in our playlist, then, if the adapter has that item and the service
    * is bound, pushes our playlist to the service and sends a play intent with TRACK_INDEX. With
    * no item or no service the index changes but nothing plays.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
         playlist.setCurrentIndex(trackIndex);

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
      if (item == null || audioService == null)
         return;

      // Ensure that the service gets the correct playlist.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this,
         audioService.getClass());
      intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Clearing the cached view makes the next setTrackTitleText look the title view up again.
      titleView = null;
      // When not yet bound, the play intent also serves as the bind intent; otherwise the UI
      // refreshes at once.
      if (!serviceBound)
      {
         bindPending = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
         updatePlaybackUi();
   }

   // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Only a service that already has a playlist needs the carry-over logic; otherwise the new
      // list is simply handed over.
      if (audioService != null && newPlaylist != null)
      {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null)
         {
            // Called before comparing the two playlists.
            Playlist.prepare();

            // Runs when the service's list is not our current one. If it isn't even the same
            // playlist the service is left untouched. Otherwise the playing track is carried into
            // the new list: keep the old index when the item there is the same, else search by
            // item, then by URI. Example: old index 3 plays X, the new list holds X at 5, so
            // areSame fails, indexOf gives 5 and that index becomes current.
            if (!oldPlaylist.matches(playlist))
            {
               if (!oldPlaylist.isSamePlaylist(newPlaylist))
                  return;

               // -1 means the old list had no current track, which forces the search below.
               int oldCurrentIndex = oldPlaylist.getCurrentIndex();
               if (oldCurrentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(oldCurrentIndex), audioService.getCurrentItem()))
               {
                  AudioItem oldCurrentItem = audioService.getCurrentItem();
                  if (oldCurrentItem != null)
                  {
                     oldCurrentIndex = newPlaylist.indexOf(oldCurrentItem);
                     if (oldCurrentIndex == -1)
                        oldCurrentIndex = newPlaylist.indexOfUri(oldCurrentItem.uri);
                  }
                  else
                     oldCurrentIndex = -1;
               }
               if (newPlaylist.isValidIndex(oldCurrentIndex))
                  newPlaylist.setCurrentIndex(oldCurrentIndex);
            }
            // The new list inherits the service's playback state either way, so the UI keeps
            // showing paused or playing correctly.
            newPlaylist.playerState = audioService.getState();
         }

         // When the service's list already matched ours, it is swapped for the new object with
         // only the state copied.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   // *** BROADCAST RECEIVERS ***

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Handles the AudioService broadcasts registered in onStart; every one is ignored unless the
    * service is playing this activity's playlist, so playback started from another screen doesn't
    * move this UI.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Checked per broadcast because the service's playlist can change between broadcasts.
         boolean playlistPlaying = isPlaylistPlaying();
         if (!playlistPlaying)
            return;

         if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
            intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            // valueOf throws IllegalArgumentException on an unknown name and NullPointerException
            // on a missing extra, so the sender must always include a valid state.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state)
            {
               // Pause shows at once and the time resets while the next track loads.
               case Preparing:
                  if (audioService != null)
                     setTrackTitleText(audioService.getNowPlayingText());

                  updatePlayPauseButtons(true);
                  stopTimeBlink();

                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;

               // The title is blanked only when it isn't already the no_track text.
               case Stopped:
                  resetProgress();

                  updatePlayPauseButtons(false);

                  stopTimeBlink();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitleText("");
                  break;

               // A full refresh sets the new track's duration as the seek bar max and restarts the
               // progress loop.
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;

               // Paused is shown by blinking the current time instead of hiding it.
               case Paused:
                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  break;

               default:
                  break;
            }

            // Rows are redrawn after every state change so row content tied to playback state
            // stays current.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               String trackTime = TimeFormat.format(position);
               setCurrentTimeText(trackTime);
            }
         }
         else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Empty text becomes no_track; while the service is stopped, any other text is blanked
            // unless the title already shows no_track, so a stopped player doesn't present stale
            // now-playing text.
            String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  nowPlayingText = "";
            }

            setTrackTitleText(nowPlayingText);
         }
         else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
         {
            // A missing message leaves the title as it was.
            String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               setTrackTitleText(errorMessage);
         }
      }
   }

   /**
    * Reacts to the playlist manager: LOADED and EXPANDED install the manager's current playlist
    * with the saved modes, NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING
    * stops the refresh spin.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("pro.holy.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before our playlist is replaced: true when the service has no playlist or
            // holds our old one, meaning the service should follow the new list.
            boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            Playlist loadedPlaylist = Audio178009_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // syncServicePlaylist may already hand the list over; the setPlaylist below repeats
               // it only when the service was following us.
               syncServicePlaylist(playlist);

               refreshList();

               updateModeIcons();

               // LOADED saves right away so the saved modes just applied are persisted; the expand
               // request already set SAVE_AFTER_EXPANDING for the EXPANDED case.
               savePlaylist();

               if (playlistPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updatePlaybackUi();
               if (audioService != null && isPlaylistPlaying()
                  && audioService.getState() == AudioService.PlaybackState.Paused)
                  startTimeBlink();
            }
         }
         else if ("pro.holy.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When loading fails, the list is rebuilt from resources through the manager, whose
            // EXPANDED broadcast then installs it.
            expandPlaylist();
         }
         else if ("pro.holy.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null ||
               audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            Playlist loadedPlaylist = Audio178009_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshList();

               updateModeIcons();

               if (playlistPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The spin stops even when the manager has no playlist to offer.
            stopRefreshSpin();
         }
         else if ("pro.holy.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("pro.holy.bible.king.james.Audio178009.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws on a status name it doesn't know; loading and saving errors are
               // otherwise silent here.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshSpin();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   // *** OPTIONS MENU ***

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // The full menu is inflated and then trimmed: share stays or goes by shareVisible, and
      // refresh stays only when needRefresh is set.
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareVisible)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

       // Keeping the item lets startRefreshSpin and stopRefreshSpin expand and collapse its action
       // view; a spin requested before the menu existed starts now.
       if (needRefresh)
       {
           refreshItem = menu.findItem(R.id.refresh);

           if (this.refreshSpinning)
               startRefreshSpin();
       }
       else
       {
           refreshItem = null;
           menu.removeItem(R.id.refresh);
       }

      return super.createOptionsMenu(menuInflater, menu);
   }

   /**
    * Runs each time the menu opens and checks the radio items that match the saved modes, so a
    * mode changed with the toolbar buttons shows here too.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleSubMenu != null)
      {
         SubMenu subMenu = shuffleSubMenu.getSubMenu();
         if (subMenu != null)
         {
            // Any shuffle mode other than SEQUENTIAL checks the on item.
            final int menuItemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem item = subMenu.findItem(menuItemId);
            if (item != null)
               item.setChecked(true);
         }
      }

      MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
      if (repeatSubMenu != null)
      {
         SubMenu subMenu = repeatSubMenu.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            int menuItemId = R.id.repeat_mode_off;
            // Modes other than ONE_TRACK and ALL_TRACKS fall back to the off item.
            switch (repeatMode)
            {
               case ONE_TRACK:
                  menuItemId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  menuItemId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }
            MenuItem item = subMenu.findItem(menuItemId);
            if (item != null)
               item.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handled items return true; others, including the shuffle choices, go on to
    * super.onOptionsItemSelected.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean processed = false;
      int id = item.getItemId();

      switch (id)
      {
         // The scroll position is saved first so refreshList can restore it after the expanded
         // list arrives.
         case R.id.refresh:
             saveListPosition();
             expandPlaylist();

             getAnalyticsEventName();
             getString(R.string.Audio178009_activity_title);
             Analytics.logEvent("Audio", "Refresh", "Audio178009");
             Analytics.logEvent("Audio", "Refresh", null);
             processed = true;
             break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;

         // Prefers the service's now-playing text plus the item URI when shareable; without a
         // service track it formats our playlist's current item. If the service has a track but
         // its text is no_track and the item isn't shareable, the text stays empty and falls back
         // to the name for lastTrack.
         case R.id.share:
            String trackText = "";
            if (audioService != null && audioService.hasTrack())
            {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                  trackText = getString(R.string.listening_to, trackTitle);

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isShareable())
               {
                  if (trackText.length() > 0)
                     trackText += " ";
                  trackText += currentItem.uri;
               }
            }
            else
            {
               // -1 means no current track, leaving the text empty for the fallback below.
               if (playlist != null && playlist.getCurrentIndex() != -1)
               {
                  AudioItem currentItem = playlist.getCurrentItem();
                  trackText = formatTrackText(currentItem);
               }
            }

            // The fallback is still wrapped in R.string.listening_to.
            if (trackText.length() == 0)
               trackText = getString(R.string.listening_to, DisplayNames.getName(this, lastTrack));

            // Setup share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

            startActivity(shareIntent);

            processed = true;
            break;

         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
            processed = true;
            break;

         // Shuffle choices leave processed false, so the call falls through to
         // super.onOptionsItemSelected after applying the mode.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
            break;

         // Repeat choices are ignored without a playlist, which also leaves them to super.
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
            }
            break;
      }

      if (processed)
         return true;
      else if (super.onOptionsItemSelected(item))
         return true;
      else
         return false;
   }

   // *** CONTEXT MENU ***

   private static final int CONTEXT_MENU_IDS_OFFSET = 10;

   /**
    * Group ids 1 to 3 double as runtime-permission request codes in checkPermissionAndSetRingtone
    * and onRequestPermissionsResult, so they must stay distinct from WRITE_SETTINGS_REQUEST_CODE
    * (50).
    */
   private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
   private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
   private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;
   private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
   private static final int TRACK_INFO_MENU_GROUP_ID = 6;

   /**
    * Cache-related groups sit above the offset so they never collide with the lower ids; for
    * example DOWNLOAD is 10 + 2 = 12 and DELETE_DOWNLOAD is 10 + 9 = 19.
    */
   private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID = CONTEXT_MENU_IDS_OFFSET + 1;
   private static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = CONTEXT_MENU_IDS_OFFSET + 2;
   private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = CONTEXT_MENU_IDS_OFFSET + 3;
   private static final int PLAY_TRACK_CONTEXT_MENU_GROUP_ID = CONTEXT_MENU_IDS_OFFSET + 4;
   private static final int RETRY_TRACK_CONTEXT_MENU_GROUP_ID = CONTEXT_MENU_IDS_OFFSET + 5;
   private static final int PAUSE_TRACK_CONTEXT_MENU_GROUP_ID = CONTEXT_MENU_IDS_OFFSET + 6;
   private static final int STOP_TRACK_CONTEXT_MENU_GROUP_ID = CONTEXT_MENU_IDS_OFFSET + 7;
   private static final int CLEAR_PROGRESS_CONTEXT_MENU_GROUP_ID = CONTEXT_MENU_IDS_OFFSET + 8;
   private static final int DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID = CONTEXT_MENU_IDS_OFFSET + 9;

   /**
    * Each entry's item id is the row position, so onContextItemSelected reads the track index from
    * getItemId and the action from getGroupId. An invalid position adds no entries at all.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
         }
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone entry needs both its flag and telephony hardware; the other entries need
         // only their flags.
         if (ringtoneAllowed && hasPhoneHardware())
            menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationAllowed)
            menu.add(NOTIFICATION_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmAllowed)
            menu.add(ALARM_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareAllowed)
            menu.add(SHARE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Dispatches on the group id with the row index as item id. Handled groups return true; groups
    * whose preconditions fail fall through to the final return true, and unknown groups go to
    * super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int id = item.getItemId();
      // -1 is not a row position, so the base class gets the item.
      if (id != -1)
      {
         int groupId = item.getGroupId();

         // The item is parked in pendingItem and the progress dialog shown; onPrepareDialog for
         // that dialog starts the fetch. True is returned even without a playlist or item.
         if (groupId == TRACK_INFO_MENU_GROUP_ID)
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null)
               {
                  boolean isLive = audioItem.type.isLive();

                  // Find out more about the item
                  pendingItem = audioItem;

                  if (!isLive)
                     showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  else
                     showDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }
            }
            return true;
         }
         else if (groupId == RINGTONE_CONTEXT_MENU_GROUP_ID)
         {
            // Write-settings access is checked first; only once it is granted does the
            // storage-permission step run, and onActivityResult resumes the chain if the user
            // grants it on the settings screen.
            if (ringtoneAllowed)
            {
               if (canWriteSettings())
                  checkPermissionAndSetRingtone(RINGTONE_CONTEXT_MENU_GROUP_ID, id);
               else
                  requestWriteSettingsPermission(RINGTONE_CONTEXT_MENU_GROUP_ID, id);
               return true;
            }
         }
         else if (groupId == NOTIFICATION_CONTEXT_MENU_GROUP_ID)
         {
            if (notificationAllowed)
            {
               if (canWriteSettings())
                  checkPermissionAndSetRingtone(NOTIFICATION_CONTEXT_MENU_GROUP_ID, id);
               else
                  requestWriteSettingsPermission(NOTIFICATION_CONTEXT_MENU_GROUP_ID, id);
               return true;
            }
         }
         else if (groupId == ALARM_CONTEXT_MENU_GROUP_ID)
         {
            if (alarmAllowed)
            {
               if (canWriteSettings())
                  checkPermissionAndSetRingtone(ALARM_CONTEXT_MENU_GROUP_ID, id);
               else
                  requestWriteSettingsPermission(ALARM_CONTEXT_MENU_GROUP_ID, id);
               return true;
            }
         }
         else if (groupId == SHARE_CONTEXT_MENU_GROUP_ID)
         {
            // Share for a specific row, built with formatTrackText; without a playlist or item a
            // toast explains and no chooser opens.
            if (shareAllowed)
            {
               // Setup track text and share intent
               Intent shareIntent = null;

               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null)
                  {
                     String trackText = formatTrackText(audioItem);

                     if (trackText.length() == 0)
                        trackText = getString(R.string.listening_to, DisplayNames.getName(this, lastTrack));

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if (shareIntent != null)
               {
                  startActivity(shareIntent);
                  return true;
               }
            }
         }
         else if (groupId == DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID)
         {
            // Builds a play intent for this track carrying the playlist id, the manager's action
            // prefix and a nested PendingIntent that reloads the saved playlist file, wraps it in
            // a PendingIntent and hands it to the cache download with autoplay on. Live or
            // non-cacheable items are skipped.
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
               {
                  // Each PendingIntent gets a fresh request code from RequestCodes.next, since
                  // PendingIntents differing only in extras would otherwise be treated as the same
                  // one.
                  int autoplayIntentRequestCode = RequestCodes.next();
                  Playlist autoplayPlaylist = playlist;
                  String autoplayTitle = audioItem.title;

                  Intent autoplayIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this,
                     AudioService.class);
                  autoplayIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", id);
                  autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                  if (autoplayPlaylist != null)
                     autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", autoplayPlaylist.id);
                  autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio178009_PlaylistManager.getActionPrefix());
                  if (autoplayTitle != null && !autoplayTitle.isEmpty())
                     autoplayIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", autoplayTitle);

                  Intent loadIntent = Audio178009_PlaylistManager.createLoadIntent(this, "Audio178009_playlist.json");
                  autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
                     autoplayIntentRequestCode, autoplayIntent, 0);

                  if (autoplayPendingIntent != null)
                  {
                     // With the cache service bound it is called directly; otherwise the same
                     // request goes out as a DOWNLOAD intent, which starts the service if it isn't
                     // running.
                     if (cacheService != null)
                        cacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                     else
                     {
                        Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                        startService(serviceIntent);
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  getAnalyticsEventName();
                  getString(R.string.Audio178009_activity_title);
                  Analytics.logEvent("Audio", "Play", "Audio178009");

                  return true;
               }
            }
         }
         else if (groupId == DOWNLOAD_CONTEXT_MENU_GROUP_ID)
         {
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent;
            // live and non-cacheable items are refused.
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
               {
                  final String uri = audioItem.uri;
                  if (cacheService != null)
                  {
                     cacheService.downloadFile(uri);
                     return true;
                  }
                  else
                  {
                     Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", uri);
                     serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                     startService(serviceIntent);
                     return true;
                  }
               }
            }
         }
         else if (groupId == CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID)
         {
            // Cancelling needs the bound service; without it nothing happens and the final return
            // true still consumes the selection.
            if (playlist != null && cacheService != null)
            {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null)
               {
                  final String uri = audioItem.uri;
                  cacheService.cancelDownload(uri);
                  return true;
               }
            }
         }
         else if (groupId == PLAY_TRACK_CONTEXT_MENU_GROUP_ID || groupId == RETRY_TRACK_CONTEXT_MENU_GROUP_ID)
         {
            playTrack(id);

            getAnalyticsEventName();
            getString(R.string.Audio178009_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio178009");

            return true;
         }
         else if (groupId == PAUSE_TRACK_CONTEXT_MENU_GROUP_ID)
         {
            // Only the track currently playing from our playlist can be paused; for any other row
            // the selection is still consumed.
            if (audioService != null && playlist != null)
            {
               boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
               if (playlistPlaying)
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass());
                  startService(serviceIntent);

                  return true;
               }
            }
         }
         else if (groupId == STOP_TRACK_CONTEXT_MENU_GROUP_ID)
         {
            if (audioService != null && playlist != null)
            {
               boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
               if (playlistPlaying)
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
                  startService(serviceIntent);

                  return true;
               }
            }
         }
         else if (groupId == CLEAR_PROGRESS_CONTEXT_MENU_GROUP_ID)
         {
            // Resets the track's stored position in the cache to 0; for the playing row the
            // service also seeks to 0. Rows are redrawn only when something changed and an adapter
            // exists.
            if (audioService != null && playlist != null)
            {
               boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
               boolean updated = false;
               if (playlistPlaying)
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);

                  if (cacheService != null)
                     cacheService.setItemProgress(playlist.getUri(id), 0);

                  updated = true;
               }
               else
               {
                  if (cacheService != null)
                  {
                     cacheService.setItemProgress(playlist.getUri(id), 0);
                     updated = true;
                  }
               }

               if (updated)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
         }
         else if (groupId == DELETE_DOWNLOAD_CONTEXT_MENU_GROUP_ID)
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null)
               {
                  if (cacheService != null)
                  {
                     cacheService.deleteFile(audioItem.uri);
                     return true;
                  }
                  Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null,
                     getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                  startService(serviceIntent);
                  return true;
               }
            }
         }
         else
            return super.onContextItemSelected(item);
      }
      else
         return super.onContextItemSelected(item);
      // Handled groups that didn't return earlier still report the selection as consumed.
      return true;
   }

   /**
    * TRACK_INFO fills each section from the trackInfo fields, hiding heading, divider and text
    * together when a value is empty. GETTING_TRACK_INFO starts the fetch for pendingItem: a stream
    * query for live items, a TrackInfoTask for files, reading bundled assets through a file
    * descriptor.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
      case TRACK_INFO_DIALOG_ID:
         // Filled only while showingTrackInfo is set; the dialog's yes button and cancel listener
         // clear it.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView trackTitleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (trackTitleView != null)
            {
               String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle : getString(R.string.track_has_no_title);
               trackTitleView.setText(titleString);
            }

            View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Same pattern for each section: a non-empty value shows all three views, an empty or
            // null value hides all three with GONE.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
               if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
               if (artistView != null)
               {
                  artistView.setText(trackInfoArtist);
                  artistView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
               if (artistLineView != null) artistLineView.setVisibility(View.GONE);
               if (artistView != null) artistView.setVisibility(View.GONE);
            }

            View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
               if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
               if (albumView != null)
               {
                  albumView.setText(trackInfoAlbum);
                  albumView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
               if (albumLineView != null) albumLineView.setVisibility(View.GONE);
               if (albumView != null) albumView.setVisibility(View.GONE);
            }

            View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
               if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
               if (yearView != null)
               {
                  yearView.setText(trackInfoYear);
                  yearView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
               if (yearLineView != null) yearLineView.setVisibility(View.GONE);
               if (yearView != null) yearView.setVisibility(View.GONE);
            }

            View shoutCastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutCastHeadingView != null) shoutCastHeadingView.setVisibility(View.VISIBLE);
               if (shoutCastLineView != null) shoutCastLineView.setVisibility(View.VISIBLE);
               if (shoutCastView != null)
               {
                  shoutCastView.setText(trackInfoShoutcast);
                  shoutCastView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutCastHeadingView != null) shoutCastHeadingView.setVisibility(View.GONE);
               if (shoutCastLineView != null) shoutCastLineView.setVisibility(View.GONE);
               if (shoutCastView != null) shoutCastView.setVisibility(View.GONE);
            }

            View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
               if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
               if (descriptionView != null)
               {
                  descriptionView.setText(trackInfoDescription);
                  descriptionView.setVisibility(View.VISIBLE);

                   // The scroll restore is posted so it runs after the new text is laid out;
                   // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                   // recreation.
                   final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
            else
            {
               if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
               if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
               if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }
         }
         break;

      case GETTING_TRACK_INFO_DIALOG_ID:
      {
         // Copied into a final local so the callbacks below can capture it after pendingItem
         // changes.
         final AudioItem item = pendingItem;
         if (item != null)
         {
            if (item.type.isLive())
            {
               String uri = item.uri;

               // A URI equal to lastBadHtml, or null, skips the network query and shows empty
               // metadata at once.
               if (isDifferentFromLastBad(uri))
               {
                  pendingItem = item;

                  StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener()
                  {
                     @Override
                     public void onResult(StreamMetadata metadata)
                     {
                        showTrackInfo(item, metadata);
                     }
                  };

                  StreamInfoTask task = new StreamInfoTask(streamListener);
                  infoTask = task;
                  task.execute(new String[] { uri });
               }
               else
               {
                  showTrackInfo(item, StreamMetadata.empty());
               }
            }
            else
            {
               pendingItem = item;

               TrackInfoListener fileListener = new TrackInfoListener()
               {
                  @Override
                  public void onTrackInfo(TrackMetadata metadata)
                  {
                     new Audio178009TrackInfoListener(Audio178009.this, item).onTrackInfo(metadata);
                  }
               };

               String itemUri = item.uri;

               // Bundled assets are opened relative to the playlist folder; folder "audio" and URI
               // "a.mp3" give "audio/a.mp3", and with a null or empty folder the URI itself is the
               // asset path.
               if (item.isAsset())
               {
                  TrackInfoTask task = new TrackInfoTask(fileListener);
                  infoTask = task;

                  try
                  {
                     String folder = playlist != null ? playlist.folder : null;
                     String trackPath = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;

                     task.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
                  }
                  catch (IOException e)
                  {
                     // When the asset can't be opened, the info dialog still appears with null
                     // metadata, posted so it runs after this prepare call ends.
                     e.printStackTrace();
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           public void run()
                           {
                              showTrackInfo(item, null);
                           }
                        });
                     }
                  }
               }
               else
               {
                  TrackInfoTask task = new TrackInfoTask(fileListener);
                  infoTask = task;
                  task.execute(new String[] { itemUri });
               }
            }
         }
         else
         {
            // Without a pending item there is nothing to fetch; the progress dialog is removed on
            // the next loop turn, since it is being prepared right now.
            if (handler != null)
            {
               handler.post(new Runnable()
               {
                  public void run()
                  {
                     removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  }
               });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
         }
         break;
      }
      }
   }

   /**
    * The TRACK_INFO view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; the
    * progress dialog is indeterminate because the task reports no progress.
    */
   @Override
   protected Dialog onCreateDialog(final int id)
   {
      Dialog dialog = null;
      switch (id)
      {
      case TRACK_INFO_DIALOG_ID:
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
               {
                  public void onClick(final DialogInterface dialog, final int which)
                  {
                     showingTrackInfo = false;
                  }
               }).setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  public void onCancel(final DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               }).create();
         break;

      case GETTING_TRACK_INFO_DIALOG_ID:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);

         dialog = progressDialog;
         break;

      }

      if (dialog != null)
      {
         // Cancelling the progress dialog cancels the task, forgets the item and removes the
         // dialog, so the next request builds a fresh one; with no task running the cancel does
         // nothing here.
         if (id == GETTING_TRACK_INFO_DIALOG_ID)
         {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(final DialogInterface dialog)
               {
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  }
               }
            });
         }
         return dialog;
      }
      else
         return super.onCreateDialog(id);
   }

   /**
    * For streams with metadata the title gets the current song after two line separators, and a
    * status block lists online state, current and unique listeners, peak, max and bitrate. Null or
    * empty metadata leaves just the item title. Artist, album and year are always blanked, so
    * those sections hide, and the description comes from the item.
    */
   private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
   {
      String desc = "";

      // status 0 shows offline, any other value online.
      if (metadata != null && metadata != StreamMetadata.empty())
      {
         String crlf = System.getProperty("line.separator");
         trackInfoTitle = metadata.getSongTitle().length() > 0 ?
            item.title + crlf + crlf + metadata.getSongTitle() : item.title;

         desc =
            getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
            crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
            crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
            crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
            crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
      }
      else
         trackInfoTitle = item.title;

      trackInfoShoutcast = desc;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * May be called from a task callback, so the UI work is posted to the main handler while the
    * pending fields are cleared at once. The posted runnable swaps the progress dialog for the
    * info dialog at scroll 0 and logs whether the URI differs from lastBadHtml.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
   {
      infoTask = null;
      pendingItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

               fillTrackInfo(item, metadata);

               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_ID);

               // The label is chosen with the same comparison onPrepareDialog used to pick the
               // path.
               String labelPrefix = isDifferentFromLastBad(item.uri) ?
                  "Valid 7.html" : "Invalid 7.html";
               Analytics.logEvent("Audio", "Show Track Info", labelPrefix);
            }
         });
      }
   }

   /**
    * "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   // *** PlaylistManager interface ***

   private void expandPlaylist()
   {
       // Asks the playlist manager service to build the playlist from four parallel resource
       // arrays (files, titles, descriptions, track types) and, through SAVE_AFTER_EXPANDING, to
       // save it to the JSON file afterwards.
       Intent intent = new Intent("pro.holy.bible.king.james.Audio178009.PlaylistManager.action.EXPAND", null,
           getApplicationContext(), Audio178009_PlaylistManager.class);

       // A shell playlist carrying the key, the saved modes and this class's name is set as the
       // manager's current playlist before the intent is sent.
       Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
       builder.key = "Audio178009/playlist_513723_552196_178009";
       builder.loadMode = Playlist.LoadMode.AUTOMATIC;
       builder.shuffleMode = getSavedShuffleMode();
       builder.repeatMode = getSavedRepeatMode();
       builder.ownerClassName = getClass().getName();

       Audio178009_PlaylistManager.setCurrentPlaylist(builder.build());

       // The arrays are passed as resource ids, so the manager reads them itself.
       intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178009_track_files);
       intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178009_track_titles);
       intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
           R.array.Audio178009_track_descriptions);
       intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178009_track_types);

       intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178009_playlist.json");
       intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

       startService(intent);

       // The spin runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or onStop.
       startRefreshSpin();
   }

   /**
    * The manager takes the playlist through its static current-playlist slot rather than the
    * intent, so the slot is set before the SAVE intent goes out.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("pro.holy.bible.king.james.Audio178009.PlaylistManager.action.SAVE", null, this,
         Audio178009_PlaylistManager.class);
      intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178009_playlist.json");
      Playlist currentPlaylist = playlist;
      Audio178009_PlaylistManager.setCurrentPlaylist(currentPlaylist);
      startService(intent);
   }

   /**
    * Creates the adapter on the first call and otherwise swaps in the new playlist, then restores
    * the saved scroll position and, when both playlist and service are ready, carries out any
    * pending auto-play.
    */
   private void refreshList()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio178009));
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         // Uses the per-activity preferences written by saveListPosition; 0 when nothing is saved
         // yet.
         int firstVisibleIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(firstVisibleIndex);
      }

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; a paused track of this same playlist is left alone. The request is
            // consumed either way.
            if (audioService.isStopped() ||
               (audioService.isPaused() && !playlistsMatch))
               playTrack(autoPlayTrack);
            autoPlayTrack = -1;
         }
         else
         {
            // Nothing pending: returns early without touching autoPlayPending.
            if (!autoPlayPending)
               return;

            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
               (audioService.isPaused() && !playlistsMatch))
               playTrack(0);
         }
         autoPlayPending = false;
      }
   }

   /**
    * Stores the first fully visible row plus the player state and current index in the
    * per-activity preferences, the file refreshList reads the row from.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
         // example with an empty list; 0 is stored instead.
         if (firstVisibleItem == -1)
            firstVisibleItem = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstVisibleItem);
               if (playlist != null)
               {
                  // Stored by enum name, so a renamed state constant would not match what was
                  // saved earlier.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Shared preferences file for the shuffle and repeat modes, separate from the per-activity
    * getPreferences file used for the list position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
   }

   /**
    * OFF is the default when nothing is saved; valueOf throws if the stored name is not a
    * RepeatMode constant.
    */
   private Playlist.RepeatMode getSavedRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
      }

      // The playlist and service fallbacks apply only when no preferences object was returned.
      if (repeatMode == null)
      {
         if (playlist != null)
            return playlist.repeatMode;
         if (audioService != null)
            return audioService.getRepeatMode();
         repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   /**
    * A missing TelephonyManager counts as having a phone; otherwise any phone type other than NONE
    * does.
    */
   private boolean hasPhoneHardware()
   {
      TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      return (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Mirror of getSavedRepeatMode for shuffle, defaulting to SEQUENTIAL under the PLAYLIST_MODE
    * key.
    */
   private Playlist.ShuffleMode getSavedShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
      }

      if (shuffleMode == null)
      {
         if (playlist != null)
            return playlist.shuffleMode;
         if (audioService != null)
            return audioService.getShuffleMode();
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   @Override
   protected final void setContentLayout()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * The decision is delegated to the static ad helper with this activity and a fixed setting
    * name.
    */
   @Override
   protected final boolean shouldShowAds()
   {
      return adHelper.isEnabled(this, "none");
   }

   @Override
   public final void loadAds()
   {
      super.loadAds();

      // Look up the ad layout
      findViewById(R.id.contentAdLayout);
      AdManager.load();
   }

   @Override
   protected final String getActivityTitle()
   {
      String screenTitle = getString(R.string.Audio178009_activity_title);
      return screenTitle;
   }

   @Override
   protected final String getActivityType()
   {
      return "Audio";
   }

   /**
    * Builds the controls and list, restores dialog and refresh state, then starts loading the
    * playlist one of three ways: wait for a load already in progress, ask the manager for the
    * saved file, or build the list directly from resources.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Needed before onStart registers the receivers.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio178009_activity_title);

      // The controls area is a ViewStub; it is inflated with NO_ID so the inflated layout keeps
      // its own id, and hidden if inflation yields nothing.
      View v = (View) findViewById(R.id.music_controls);
      if (v != null)
      {
         ViewStub musicControls = (ViewStub) v;
         musicControls.setLayoutResource(R.layout.music_controls);
         musicControls.setInflatedId(View.NO_ID);
         View inflatedView = musicControls.inflate();
         if (inflatedView == null)
            musicControls.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);

      // The layout must contain R.id.recycler, since the next lines use it without a null check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);

      // use a linear layout manager
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean hasInfo = false;
      // Restores the track-info dialog, the title text and the refresh flags; a restored
      // pendingItem means a metadata fetch was in progress.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         hasInfo = pendingItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         if ((statusText = savedInstanceState.getString("StatusText")) != null)
            setTrackTitleText(statusText);

         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // AutoPlayTrack is read only on a fresh start, so recreation doesn't replay the request.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // A load is already running, so no new one starts; the PLAYLIST_LOADED or EXPANDED broadcast
      // will deliver the list. A fresh start still works out whether the refresh action applies.
      if (Audio178009_PlaylistManager.isLoading(this))
      {
         if (savedInstanceState == null)
         {
            // PlaylistManager has already started, but we need to know if the
            // playlist can be expanded before loading or refreshing it
            playlistExpandable = Playlist.isExpandable(
               this, R.array.Audio178009_track_types, R.array.Audio178009_track_files);
            needRefresh = playlistExpandable;
         }
         // we'll be notified when the playlist is loaded
         if (Audio178009_PlaylistManager.isExpanding(this))
            startRefreshSpin();
      }
      else
      {
         // The playlist is expandable when the track-type and file arrays call for it; that
         // decides between the manager and building directly.
         playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio178009_track_types, R.array.Audio178009_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;
            // Passed as MAX_AGE_MILLISECS: 86400000 ms, that is 24 hours, normally, and 0 when a
            // track-info dialog or fetch is being restored.
            long maxAgeMsecs = !showingTrackInfo && !hasInfo ? 86400000L : 0L;
            Intent serviceIntent = new Intent("pro.holy.bible.king.james.Audio178009.PlaylistManager.action.LOAD",
               null, this, Audio178009_PlaylistManager.class);
            serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178009_playlist.json");
            serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
            startService(serviceIntent);
         }
         else
         {
            // Non-expandable: the playlist is built synchronously from resources and shown at
            // once, with no manager round trip.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.key = "Audio178009/playlist_513723_552196_178009";
            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio178009_track_files,
               R.array.Audio178009_track_titles, R.array.Audio178009_track_descriptions,
               R.array.Audio178009_track_types);
            resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getSavedShuffleMode();
            resourceBuilder.repeatMode = getSavedRepeatMode();
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();

            refreshList();
         }
      }

      // Set the volume control
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Look up the ad layout
      findViewById(R.id.contentAdLayout);
      AdManager.load();

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // -1 asks applyThemeColors to take its colours from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * Saves the track-info fields, the title text and the refresh flags; pendingItem is written
    * only when set, so a missing key restores as null.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The dialog's scroll offset is read only while the dialog is showing; otherwise no offset
      // is written and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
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

      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Request codes 1 to 3 are the ringtone group ids from checkPermissionAndSetRingtone, and a
    * grant performs the parked action. The pending fields are cleared after every result, granted
    * or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case RINGTONE_CONTEXT_MENU_GROUP_ID:
         {
            // An empty grantResults, which the system sends when the request is interrupted,
            // counts as denied.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         }

         case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
         {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }

         case ALARM_CONTEXT_MENU_GROUP_ID:
         {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      // Clearing here also covers codes handled by super.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Binds the audio service with a START intent rather than a play intent, binds the cache
    * service, then registers the three local receivers; each step is skipped when already done, so
    * repeated onStart calls don't double-bind or double-register.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // bindPending stops a second bind when playTrack already asked for one.
      if (!serviceBound && !bindPending)
      {
         // Bind to the audio service
         bindPending = true;
         Intent startIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null,
            Audio178009.this, AudioService.class);
         startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Binding the cache service leads to onServiceConnected, which starts CacheSyncTask.
      if (!cacheConnected)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Service broadcasts only reach the UI while this receiver is registered, that is from here
      // until onStop.
      if (audioServiceReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
         intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
         intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
         intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }

      if (playlistReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter(
            "pro.holy.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("pro.holy.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("pro.holy.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("pro.holy.bible.king.james.Audio178009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("pro.holy.bible.king.james.Audio178009.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }

      // Shows the current state at once, before any broadcast arrives.
      updatePlaybackUi();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);

      return;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Ads resume only for expandable playlists.
      if (playlistExpandable)
         AdManager.resume();
      return;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Set while the activity is handing over a non-configuration instance; onPause clears it.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      isRetaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the playlist unless a save is already running, cancels the sync task, unbinds both
    * services and unregisters the receivers. The cached title and seek bar are dropped so
    * progressUpdater stops reposting.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Skipping while a save is running avoids sending a second SAVE for the same playlist.
      if (playlistExpandable && !Audio178009_PlaylistManager.isSaving(this))
         savePlaylist();

      // Cancelling makes the loop stop at its next isCancelled check and skips onPostExecute's
      // redraw.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound)
      {
         // Detach from the service
         unbindService(audioConnection);
         serviceBound = false;
         bindPending = false;
      }

      if (cacheConnected)
      {
         unbindService(cacheConnection);
         cacheConnected = false;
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

      // Cached views are cleared so the next onStart looks them up again.
      titleView = null;
      seekBar = null;

      stopTimeBlink();
      stopRefreshSpin();
      return;
   }

   /**
    * Cancels any metadata fetch so its callback doesn't post dialogs for a destroyed activity, and
    * drops the service reference.
    */
   @Override
   protected void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * The scroll position is saved on each pause, so refreshList can restore it after recreation.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      saveListPosition();

      isRetaining = false;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      return;
   }

   /**
    * Row taps play the tapped index and log a Play event.
    */
   @Override
   public final void onItemClick(final int index)
    {
      // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (index < 0)
         return;

      playTrack(index);

      getAnalyticsEventName();
      getString(R.string.Audio178009_activity_title);

      Analytics.logEvent("Audio", "Play", "Audio178009");
    }

   @Override
   public final String[] getActivityClasses()
   {
      int resId = R.array.activity_000_classes;
      String[] activities = getResources().getStringArray(resId);
      return activities;
   }

   /**
    * Transport buttons drive the service through start-service intents; the mode buttons cycle
    * shuffle and repeat through the saved values and return without further work.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         switch (v.getId())
         {
            case R.id.play:
               // Our playlist is handed to the service and its current index played; with a null
               // playlist index 0 is sent along with a null playlist.
               if (audioService != null)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;

                  Intent playIntent = new Intent(audioService.getPlayAction(), null,
                     Audio178009.this, audioService.getClass());
                  int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                  playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", currentIndex);
                  playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                  startService(playIntent);

                  getAnalyticsEventName();
                  getString(R.string.Audio178009_activity_title);

                  Analytics.logEvent("Audio", "Play", "Audio178009");
               }
               break;

            case R.id.pause:
               if (audioService != null)
                  startService(new Intent(audioService.getPauseAction(), null,
                     Audio178009.this, audioService.getClass()));
               break;

            case R.id.stop:
               if (audioService != null)
                  startService(new Intent(audioService.getStopAction(), null,
                     Audio178009.this, audioService.getClass()));
               break;

            // When the service isn't on our playlist, previous and next only move our current
            // index and redraw the rows, without starting playback.
            case R.id.prev:
               if (isPlaylistPlaying())
                  startService(new Intent(audioService.getPreviousAction(), null,
                     Audio178009.this, audioService.getClass()));
               else if (playlist != null)
               {
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               break;

            case R.id.next:
               if (isPlaylistPlaying())
                  startService(new Intent(audioService.getNextAction(), null,
                     Audio178009.this, audioService.getClass()));
               else if (playlist != null)
               {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               break;

            // Toggles between SEQUENTIAL and SHUFFLE based on the saved value and shows the new
            // state in a toast.
            case R.id.indicator_shuffle:
               Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
               if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               else
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               return;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
            case R.id.indicator_repeat:
               Playlist.RepeatMode repeatMode = getSavedRepeatMode();
               switch (repeatMode)
               {
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;

                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;

                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;

                  default:
                     break;
               }
               return;
         }
      }
   }

   /**
    * With the refresh item present its action view expands now; otherwise the request is
    * remembered in refreshSpinning for onCreateOptionsMenu.
    */
   private void startRefreshSpin()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.expandActionView(refreshItem);
         refreshSpinning = false;
      }
      else
         refreshSpinning = true;
   }

   /**
    * Also clears a remembered request, so a spin that never started won't start later.
    */
   private void stopRefreshSpin()
   {
      if (refreshItem != null)
         MenuItemCompat.collapseActionView(refreshItem);
      refreshSpinning = false;
   }

   /**
    * Reconciles cache entries with files on disk and with the player's state on a background
    * thread, then redraws the rows on the main thread if anything changed. It reads the activity's
    * fields directly, so activity must be set before execute.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Object>
   {
      Audio178009 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Object doInBackground(Object... params)
      {
         boolean changed = false;
         // Without a playlist or cache service nothing is checked and the result is false.
         if (activity.playlist != null && activity.cacheService != null)
         {
            // Queued downloads resume only while Wi-Fi is connected.
            boolean downloadAllowed = NetworkUtils.isWifiConnected();

            if (activity.audioService != null)
            {
               boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist is playing, AudioItem.empty() is used so that no row
               // matches the playing item.
               AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                     break;

                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean playingThisTrack = item.isSameAs(playingItem);

                     if (activity.cacheService.hasEntry(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A downloaded flag with no file on disk clears the flag.
                        if (cacheItem.downloaded)
                        {
                           boolean exists = activity.isCachedFilePresent(uri);
                           if (!exists)
                           {
                              activity.cacheService.setItemDownloaded(uri, false);
                              changed = true;
                           }
                        }
                        else
                        {
                           // A DOWNLOADED state without the flag is settled by the file: present
                           // sets the flag, absent resets the state to NONE.
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                           {
                              boolean exists = activity.isCachedFilePresent(uri);
                              if (exists)
                                 activity.cacheService.setItemDownloaded(uri, true);
                              else
                                 activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                              changed = true;
                           }
                        }

                        CacheItem.CacheState oldState = cacheItem.state;
                        // Reads the state fetched before the updates above, so a state just
                        // changed this pass is not seen here.
                        if (downloadAllowed && oldState == CacheItem.CacheState.QUEUED)
                        {
                           // resume the queued download
                           if (item.isCacheable() && !item.type.isLive())
                              activity.cacheService.downloadFile(item.uri);
                        }
                        else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) &&
                           (!playlistPlaying || !playingThisTrack))
                        {
                           // Rows still marked as playing or streaming that aren't the service's
                           // current track are marked STOPPED.
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The playing row gets STREAMING, PLAYING or PAUSED from the service.
                     if (playlistPlaying && playingThisTrack)
                     {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              newState = CacheItem.CacheState.STREAMING;
                           else
                              newState = CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                           // Neither playing nor paused: the row is left as it is and the change
                           // flag untouched.
                           if (!activity.audioService.isPaused())
                              continue;
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        activity.cacheService.setItemStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without a bound audio service only the file-existence checks run, and play states
               // are left alone.
               int count = activity.playlist.size();
               for (int i = 0; i < count; i++)
               {
                  if (isCancelled())
                     break;

                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (activity.cacheService.hasEntry(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded)
                        {
                           boolean exists = activity.isCachedFilePresent(uri);
                           if (!exists)
                           {
                              activity.cacheService.setItemDownloaded(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean exists = activity.isCachedFilePresent(uri);
                           if (exists)
                              activity.cacheService.setItemDownloaded(uri, true);
                           else
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         // Boxed because the task's result type is Object; onPostExecute unboxes it.
         return new Boolean(changed);
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         boolean changed = ((Boolean) result).booleanValue();
         // A cancelled task, such as after onStop, skips the redraw even if entries changed.
         if (!isCancelled() && changed)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
