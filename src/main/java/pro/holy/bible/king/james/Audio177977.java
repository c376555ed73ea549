/*
 * Runs a playlist screen for audio tracks: a RecyclerView of items plus play, pause, previous,
 * next, shuffle and repeat controls, a seek bar and time labels, with user actions sent to an
 * AudioService as intents. The list is built straight from resource arrays or, when expandable,
 * obtained from a playlist-manager service that loads, expands and saves a JSON file and answers
 * with local broadcasts. Services are bound and receivers registered in onStart, and both are
 * released in onStop; the connection callbacks, the receivers and the once-a-second progress
 * runnable all update the same playlist and view fields. A bound cache service tracks downloads,
 * and a background task reconciles its per-item states with files on disk and with the player.
 * Context-menu actions open track-info dialogs, set sounds behind permission prompts, share items
 * and control downloads.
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

public class Audio177977 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it,
     * with the key "none", whether ads should show.
     */
    private static AndromoActivity.AdHelper adGate = new AndromoActivity.AdHelper();
    /**
     * Background color last given to applyColors for the controls bar; it stays unset while
     * applyColors receives -1.
     */
    private int controlsColor;
    /**
     * Holds whatever setTrackTitle last wrote to the title label. updatePlaybackUi and the audio
     * broadcast receiver compare it with the no_track string to decide whether the label may be
     * overwritten. It is saved under StatusText and written back to the label in onCreate.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Most playback paths
     * check it for null, so commands issued before the connection arrives are either dropped or
     * deferred through autoPlayTrack and startPlaybackPending.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's onServiceConnected and either its onServiceDisconnected or
     * the unbind in onStop; onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * The bound cache service. Context-menu download and delete actions call it directly when it
     * is non-null, and otherwise start it with an intent carrying the item's uri.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop; the task's loop checks
     * isCancelled and stops early once that happens.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated each time dialog id 2 is created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. showTrackInfo resets it to 0 for a new item,
     * onSaveInstanceState captures it while the dialog is shown, and onPrepareDialog scrolls back
     * to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the info dialog displays. fillTrackInfo sets them, the saved
     * bundle restores them, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup the progress dialog (id 3) is running for. It is saved as
     * GettingTrackInfo, and onCreate treats a restored value as a track-info state being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewTrackInfo: a uri equal to this value counts as having no new info, which
     * makes the progress dialog show empty metadata for a live item without starting a lookup. It
     * is saved and restored under LastBad7Html.
     */
    volatile String lastBadTrackInfo;
    /**
     * Whether the track list comes through the playlist manager (load, expand, save as JSON)
     * rather than directly from resource arrays; onStop saves the playlist only when this is true,
     * and onRestart resumes ads only then.
     */
    private boolean playlistExpandable;
    /**
     * Requests a start at track 0 once both the playlist and the service exist. onCreate clears
     * it, and onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows the busy animation; null until the menu is
     * created, and null when the item was removed because needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before refreshMenuItem exists, so onCreateOptionsMenu
     * can start the animation later; saved across recreation as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set true whenever onCreate finds the playlist
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True from the moment showTrackInfo schedules the info dialog until its button or a cancel
     * closes it; onSaveInstanceState and onPrepareDialog use it to decide whether the dialog's
     * content and scroll offset matter.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to DisplayNames.getName to build a share text when no track text is available.
     */
    int trackIndex = -1;
    /**
     * pendingRequestCode and pendingTrack carry a sound request across permission prompts: code 1,
     * 2 or 3 picks ringtone, notification or alarm, and the track is a playlist position. -1 means
     * nothing is pending; declines, cancels and permission results reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat changes updates a
     * single message instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and labels (primary) and for the shuffle and repeat indicators when
     * off (secondary); applyThemeColors sets both, and secondary equals primary when the toolbar
     * theme attribute is missing.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound reflects the audio connection; bindRequested stops onStart and playTrack from
     * binding again while a bind is already pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked twice: when the context menu is built and again when an item is
     * selected, so a disabled entry does nothing even if its group id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Blink phase: each tick of blinker applies it to the time label and then flips it.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks make their dialog changes on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra on a fresh start; -1 means
     * none. Whichever of onServiceConnected and refreshList first has both a playlist and a
     * service plays it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still be null after this cast; each use below checks it first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Resumes the blinking time label when the player is already paused on this playlist
            // at the moment of binding.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // While the playlist is still loading this block is skipped, leaving autoPlayTrack and
            // startPlaybackPending for refreshList to handle once the load broadcast arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds the same playlist, so the activity adopts the
                // service's instance and the adapter shows it; the service holds a different
                // non-empty playlist, which is left untouched; or the service holds none or an
                // empty one, so it receives this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist to the service in this class also sets
                        // startIndex to 0, and most of them turn auto-play off as well.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track named by the launching intent wins over a pending start at 0; clearing
                // both flags afterwards makes the request fire only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Refreshed after the connection because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Switches to the shared cache file and merges this activity's own cache file into it
            // before the sync task starts, so the task reconciles the merged entries.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio177977_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177977.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };
    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the
                // label's space, so the layout doesn't shift while it blinks.
                if (titleVisible) {
                    visibility = 0;
                } else {
                    visibility = 4;
                }
                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label once a second. It reschedules itself only while the
     * service reports playing, so the loop ends by itself after a pause or stop, and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known and the label shows 0:00; otherwise
                    // TimeFormat.format turns the position into the label text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. Example: title "Intro", artist "A", no album, year "Y"
     * gives "Intro (A, Y)"; with only an album "B" it gives "Intro (B)". A shareable item then
     * gets a space and its uri appended. Without a title the uri alone is used, and with neither
     * the result is listening_to formatted with an empty string.
     */
    private String getListeningText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioitem.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a
     * cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener,
            DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onclicklistener).setNegativeButton(android.R.string.no, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Prepares the info dialog fields. Metadata is used only when it is neither null nor the
     * StreamMetadata.empty() instance, compared by reference; then a non-empty song title is
     * appended below the item title after a blank line, and the online status, listener counts and
     * bitrate become one multi-line block. Otherwise only the item title is kept. Artist, album
     * and year are blanked in both cases, which hides those sections, and the item's description
     * is copied.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a lookup result, possibly off the main thread. It drops the task and pending
     * item at once, then posts the dialog swap to the handler: the progress dialog (id 3) is
     * removed before the info dialog (id 2) is shown, and the scroll offset is reset so a new item
     * opens at the top.
     */
    void showTrackInfo(final AudioItem audioitem, final StreamMetadata streammetadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioitem, streammetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info",
                            hasNewTrackInfo(audioitem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * value reset the shuffle drawable and use secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both copies of the playlist, repaints the indicator, stores the
     * choice and shows the message if given. The service's playlist is reshuffled only when
     * hasSameOrder reports a different order from the activity's, or the activity has none; when
     * onServiceConnected made them one object, the first shuffle already reordered both.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE and read back by getShuffleMode through
                // valueOf; commit writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable in secondaryColor, ONE_TRACK the repeat-one drawable in
     * primaryColor, and ALL_TRACKS the plain drawable in primaryColor; any other value falls back
     * to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, repaints the indicator
     * and persists the mode name under REPEAT_MODE; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * is on this playlist, so playback of another list still shows play here. Both buttons are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null uri, so items without one are treated as having nothing new.
     */
    private boolean hasNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadTrackInfo);
    }

    /**
     * Checks only for a file at the cache service's path for this uri; false whenever the cache
     * service isn't bound or the path is null or empty.
     */
    private boolean isCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Second stage of setting a sound; requestCode 1, 2 or 3 picks ringtone, notification or
     * alarm. With storage permission already granted it runs startSetRingtone now and clears the
     * pending values. Otherwise it shows a rationale first or asks straight away; in both cases
     * pendingTrack stays set so onRequestPermissionsResult can finish the request.
     */
    private void requestStoragePermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // Yes asks for the permission with the saved code; no, or any other
                        // button, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio177977.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Ignores null or empty text; later messages reuse the same Toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Adopts the service's playlist state into a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Points a newly loaded playlist at the track the service is on, then hands it to the
        // service. If the service's playlist matches the current one, only the player state is
        // copied. If it isn't the same playlist as the new one, nothing changes at all. Otherwise
        // the service's index is kept when the new list has the same item there; else the item is
        // searched by identity, then by uri. Example: service at index 4, new list has that item
        // at 6, so the index becomes 6.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the new one is then simply handed
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * First stage when the app can't write system settings: the dialog's yes opens the system page
     * for this app's write-settings access with request code 50, and onActivityResult continues to
     * the storage permission with the saved code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Looks up the label once and keeps it; unlike the title view and the seek bar, onStop doesn't
     * drop it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means take the primary text color of the toolbar theme; if that attribute is
     * missing, primaryColor keeps its previous value. secondaryColor is then derived from primary
     * through the same theme, or equals primary without it. Controls and time labels take the
     * primary tint, while shuffle and repeat start with the secondary one until updateModeIcons
     * repaints them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a non-live
     * item, and telephony when the type is a ringtone; each failure shows a long toast, naming the
     * sound type where the message needs it. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(index)) {
                    audioitem = playlist.getItem(index);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    if (audioitem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the index on the activity's playlist first, so the playlist the service receives
     * already points at the track. The rest is skipped unless the adapter has an item at that
     * index and the service is known. The title view is dropped so the next update looks it up
     * again. When unbound, the play intent is also used to bind, and onServiceConnected refreshes
     * the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistadapter != null ? playlistadapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Also records the text in statusText, which later decisions about overwriting the title read.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than alarm,
     * ringtone or notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands the playlist manager a fresh descriptor with this list's key, AUTOMATIC load mode, the
     * stored modes and this class name, then asks it to expand from the four resource arrays and
     * save to the JSON file afterwards. The result returns as the PLAYLIST_EXPANDED broadcast, and
     * the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177977.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177977_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.key = "Audio177977/playlist_513723_552196_177977";
        playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.ownerClassName = getClass().getName();
        Audio177977_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177977_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177977_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177977_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177977_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177977_playlist.json");
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter the first time, and scrolls to the position
     * saved by saveListState. With both playlist and service available it then handles a pending
     * start: the requested track, or track 0 when startPlaybackPending is set.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177977));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Evaluated as stopped OR (paused AND different playlist), so a player paused on
                // this same list is not restarted. Example: autoPlayTrack 3 with the service
                // paused here leaves playback alone but still clears the request.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start there is nothing more to do; the flag is already false.
                if (!startPlaybackPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Shared preferences file for the playback modes, separate from getPreferences, which holds
     * this activity's list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads the stored mode name, defaulting to OFF. The playlist, and then the service, are
     * consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedpreferences = getAppPreferences();
        Playlist.RepeatMode repeatmode;
        if (sharedpreferences != null) {
            repeatmode = Playlist.RepeatMode.valueOf(
                    sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatmode = null;
        }
        if (repeatmode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedpreferences = getAppPreferences();
        Playlist.ShuffleMode shufflemode;
        if (sharedpreferences != null) {
            shufflemode = Playlist.ShuffleMode.valueOf(
                    sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shufflemode = null;
        }
        if (shufflemode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshList can
     * scroll back to it, plus the playlist's player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Gate for most UI updates: the service must be known and its playlist must be the same
     * playlist as the one shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is available or it reports a phone type other than
     * PHONE_TYPE_NONE; startSetRingtone refuses ringtones otherwise, and the context menu leaves
     * the ringtone entry out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view, or records the request in progressWhenReady when the
     * menu item doesn't exist yet.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Repaints both indicators from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Also clears any deferred request, so onCreateOptionsMenu won't restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service. When it plays this playlist and has a track, the
     * seek bar range becomes the duration, the position and both time labels are set, and the
     * progress loop starts while playing. Otherwise the seek bar is disabled and everything resets
     * to 0:00 and no_track. The seek bar is looked up fresh each call because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title takes the now-playing text only when the title view isn't cached,
                    // no status text was set, or it shows no_track. Example: after an ERROR
                    // broadcast put its message in the title, a refresh keeps the message while
                    // the title view is still cached.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only user drags seek the service; setProgress calls from the progress
                        // loop arrive with fromUser false and don't feed back into a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingTitle();
            // Row state depends on the service, so the list is redrawn when playback is not on
            // this playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static slot and asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177977.PlaylistManager.action.SAVE", null, this,
                Audio177977_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177977_playlist.json");
        Audio177977_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the label visible, so stopping mid-blink never leaves the time hidden; nothing
     * happens until currentTimeView has been looked up.
     */
    private void stopBlinkingTitle() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background of -1 keeps the layout's own background; the foreground goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected final void applyColors(int background, int foreground) {
        if (background != -1) {
            controlsColor = background;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * Item ids carry the row position, which onContextItemSelected reads back as the track index.
     * Group ids select the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound,
     * 4 share. The ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; otherwise the track plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio177977_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177977");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177977_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Request code 50 is the return from the write-settings page. If writing settings is now
     * allowed and both pending values are set, the request moves on to the storage permission; if
     * it is still not allowed, the pending values are cleared. Every code is passed to the base
     * class afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service a play intent for the playlist's current index, or 0 without a
     * playlist. Previous and next go to the service when it plays this playlist; otherwise only
     * the local cursor moves and the rows are redrawn. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist before the play intent, so the index in
                    // TRACK_INDEX refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio177977_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177977");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatmode = getRepeatMode();
                    switch (repeatmode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position; -1 goes to the base class. Group 6 opens the info lookup.
     * Groups 1 to 3 start the sound-setting chain, asking for write-settings access first and
     * storage second. Group 4 shares the item's listening text. Groups 11 to 19 handle cache and
     * playback actions. A plain break in the inner switch logs a Play event, while break outer
     * skips the log; both return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        if (itemId != -1) {
            int groupId = menuitem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean cacheChanged = false;
                outer:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioitem = playlist.getItem(itemId);
                                if (audioitem != null) {
                                    String text = getListeningText(audioitem);
                                    // An empty text falls back to listening_to with the name from
                                    // DisplayNames.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, DisplayNames.getName(this, trackIndex))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                case 11:
                                    if (playlist != null) {
                                        AudioItem audioitem = playlist.getItem(itemId);
                                        // Download-and-play applies only to cacheable, non-live
                                        // items. The play intent is wrapped in a PendingIntent the
                                        // cache service can fire when the download finishes; it
                                        // carries the playlist id, the manager's action prefix,
                                        // the title and another PendingIntent that reloads the
                                        // JSON playlist. Each PendingIntent gets its own
                                        // RequestCodes.next() value, because PendingIntents
                                        // differing only in extras would otherwise match each
                                        // other.
                                        if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLive()) {
                                            int requestCode = RequestCodes.next();
                                            Playlist currentPlaylist = playlist;
                                            String title = audioitem.title;
                                            Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio177977_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio177977_PlaylistManager.createLoadIntent(this,
                                                    "Audio177977_playlist.json");
                                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // A bound cache service gets the download call
                                                // directly; otherwise the service is started with a
                                                // DOWNLOAD intent carrying the uri and the auto-play
                                                // PendingIntent.
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(audioitem.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent(
                                                        "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI",
                                                        audioitem.uri);
                                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break outer;
                                case 12:
                                    if (playlist != null) {
                                        AudioItem audioitem = playlist.getItem(itemId);
                                        // Same checks as download-and-play, but the download
                                        // starts without auto-play.
                                        if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLive()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.downloadFile(audioitem.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI",
                                                    audioitem.uri);
                                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                case 13:
                                    // Cancelling needs the bound cache service; without it the
                                    // action is simply consumed.
                                    if (playlist != null && audioCacheService != null) {
                                        AudioItem audioitem = playlist.getItem(itemId);
                                        if (audioitem != null) {
                                            audioCacheService.cancelDownload(audioitem.uri);
                                            return true;
                                        }
                                    }
                                    break outer;
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop act only when the service plays this playlist
                                    // and the chosen row is its current item.
                                    if (audioService != null && playlist != null
                                            && playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass()));
                                        return true;
                                    }
                                    break outer;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass()));
                                        return true;
                                    }
                                    break outer;
                                case 18:
                                    // Resets saved progress to 0: the current item of this
                                    // playlist is also seeked to 0 in the player, and any item
                                    // gets its cache progress cleared when the cache service is
                                    // bound. The rows are redrawn only after such a change.
                                    if (audioService != null && playlist != null) {
                                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                            audioService.startIndex = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                            }
                                            cacheChanged = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                            cacheChanged = true;
                                        }
                                        if (cacheChanged) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break outer;
                                case 19:
                                    // Deletes the item's cached file, directly through the bound
                                    // service or by starting it with a DELETE intent.
                                    if (playlist != null) {
                                        AudioItem audioitem = playlist.getItem(itemId);
                                        if (audioitem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteFile(audioitem.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent(
                                                    "pro.holy.bible.king.james.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI",
                                                    audioitem.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                default:
                                    return super.onContextItemSelected(menuitem);
                            }
                            getEventName();
                            getString(R.string.Audio177977_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio177977");
                            return true;
                        }
                }
            } else if (playlist != null) {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null) {
                    audioitem.type.isLive();
                    // Must be set before showDialog(3), since onPrepareDialog starts the lookup
                    // from it.
                    pendingItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * Sets up the controls and the list, restores saved state, and starts getting the playlist. An
     * expandable list is requested from the playlist manager with a maximum age and arrives later
     * by broadcast; a fixed list is built from resource arrays and shown at once. If the manager
     * is already loading, only the flags and the refresh animation are restored.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177977_activity_title);
        // The controls layout is inflated into the music_controls stub; setInflatedId(View.NO_ID)
        // leaves the inflated root with its own id, and the stub is hidden if inflation yields
        // nothing.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // A restored pending item alone is enough to treat the track-info state as being restored.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadTrackInfo = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so recreation after a rotation doesn't start the
        // track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        if (!Audio177977_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177977_track_types,
                    R.array.Audio177977_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is one day; while a track-info dialog is shown or being restored, 0
                // is passed instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177977.PlaylistManager.action.LOAD", null,
                        this, Audio177977_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                        "Audio177977_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.key = "Audio177977/playlist_513723_552196_177977";
                Playlist.PlaylistExpander withResources = playlistexpander.fromResources(this,
                        R.array.Audio177977_track_files, R.array.Audio177977_track_titles,
                        R.array.Audio177977_track_descriptions, R.array.Audio177977_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                // If the service hasn't connected yet, refreshList skips the autoplay step and
                // onServiceConnected handles it.
                refreshList();
            }
        } else {
            // With a load already running, a fresh start recomputes the flags from the resource
            // arrays while a recreation keeps the saved ones; the animation resumes, deferred
            // through progressWhenReady if the menu isn't built yet.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177977_track_types,
                        R.array.Audio177977_track_files);
            }
            if (Audio177977_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Runs after the controls stub is inflated, so every control is found and tinted.
        applyThemeColors(-1);
    }

    /**
     * Dialog id 2 shows track info; both its button and a cancel clear showingTrackInfo. Dialog id
     * 3 is an indeterminate progress dialog whose cancel stops the lookup and removes the dialog,
     * so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialoginterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item, when kept, is always shown as an action with the share icon. The refresh
     * item stays only while needRefresh is set, and a deferred animation request is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuinflater, menu);
    }

    /**
     * Cancels any running info lookup and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds listening text from the service's now-playing text plus the item's uri when
     * shareable; without a track it uses the playlist's current item, and an empty result falls
     * back to DisplayNames. The shuffle entries return false, so the base class's
     * onOptionsItemSelected also receives them. Repeat entries need a playlist and otherwise go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position before expanding, so refreshList can scroll back to it
                // when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio177977_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177977");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null && audioitem.isShareable()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + audioitem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getListeningText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, DisplayNames.getName(this, trackIndex)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the list position for refreshList and the player state for the
        // next start.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog id 2, each section's heading, line and text are shown or hidden together
     * depending on whether its string has text, and the scroll offset is applied in a posted
     * runnable so it runs after layout. For dialog id 3, the lookup for pendingItem starts: a
     * stream lookup for live items, an asset lookup for assets and a uri lookup for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioitem = pendingItem;
            if (audioitem != null) {
                // Live items skip the lookup when hasNewTrackInfo is false and show empty metadata
                // straight away.
                if (audioitem.type.isLive()) {
                    if (hasNewTrackInfo(audioitem.uri)) {
                        pendingItem = audioitem;
                        StreamInfoTask.ResultListener liveListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                showTrackInfo(audioitem, metadata);
                            }
                        };
                        StreamInfoTask liveTask = new StreamInfoTask(liveListener);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{audioitem.uri});
                        return;
                    }
                    showTrackInfo(audioitem, StreamMetadata.empty());
                    return;
                }
                pendingItem = audioitem;
                TrackInfoListener trackloadlistener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        // Non-live results go to Audio177977TrackInfoListener with this activity
                        // and the item.
                        new Audio177977TrackInfoListener(Audio177977.this, audioitem).onTrackInfo(metadata);
                    }
                };
                if (audioitem.isAsset()) {
                    TrackInfoTask assetinfotask = new TrackInfoTask(trackloadlistener);
                    trackInfoTask = assetinfotask;
                    try {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when it is set: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
                        // opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetinfotask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoTask streaminfotask = new TrackInfoTask(trackloadlistener);
                trackInfoTask = streaminfotask;
                streaminfotask.execute(new String[]{audioitem.uri});
                return;
            }
            // Without a pending item the progress dialog is removed and an error event is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 finish the sound request with pendingTrack when the first result is granted; a
     * denial does nothing more. The pending values are cleared afterwards for every code,
     * including ones handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Ads resume on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info state, the refresh flags and the title so onCreate can rebuild them.
     * The scroll offset is read from the dialog only while it is shown; otherwise the key is left
     * out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadTrackInfo);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds the audio service with a START intent unless it is bound or
     * already binding, binds the cache service, and registers three local receivers, each only if
     * not already registered. The controls are refreshed right away and again when the connection
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound as well; its sync task starts once it is connected.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            intentfilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            intentfilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            intentfilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "pro.holy.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("pro.holy.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("pro.holy.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("pro.holy.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("pro.holy.bible.king.james.Audio177977.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache pass, unbinds both services, unregisters and drops the receivers so the next onStart
     * registers new ones, and forgets the title view and seek bar so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio177977_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopBlinkingTitle();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the current one,
     * keeps the stored repeat and shuffle modes, is synced with the service and shown. A failed
     * load starts an expansion instead. An ERROR broadcast whose status is ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldSync = true;
            if ("pro.holy.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the new playlist to the service is decided before the swap,
                // against the playlist held until now: only when the service is known and has no
                // playlist or the same one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldSync = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio177977_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded playlist is saved again; an expanded one isn't, since its expansion
                    // request already asked the manager to save afterwards.
                    savePlaylist();
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("pro.holy.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("pro.holy.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldSync = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio177977_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"pro.holy.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio177977.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes update the
     * buttons, blinking and progress, then redraw the rows; position changes move the seek bar;
     * now-playing text becomes the title, with an empty text shown as no_track; an error message
     * also replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinkingTitle();
                        // Clears the title on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While stopped, new text is blanked if the label shows anything but no_track,
                    // keeping a stopped player's title empty.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache service's per-item state with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background pass reads the activity's playlist and both services
         * through it.
         */
        Audio177977 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per pass, so a Wi-Fi change during the loop is seen on the next pass.
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // against, and the playingThis checks below keep any item from being treated
                    // as current.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops early when onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.isSameAs(current);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                if (cacheitem.downloaded) {
                                    // A downloaded flag whose file is gone is cleared.
                                    if (!activity.isCached(uri)) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCached(uri)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheitem.state;
                                // Queued items resume downloading only when the device is on Wi-Fi.
                                if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isCacheable() && !audioitem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioitem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled with the
                    // files; player states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                if (cacheitem.downloaded) {
                                    if (activity.isCached(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCached(uri)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread; the rows are redrawn only when the pass changed something and
         * wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
