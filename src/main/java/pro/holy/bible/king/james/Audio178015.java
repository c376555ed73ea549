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
 * Acts as the click listener for its own player buttons and as the adapter's item-click and
 * context-menu callback, so row taps and long presses arrive at onItemClick,
 * onCreateItemContextMenu and onContextItemSelected here.
 */
public class Audio178015 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds is its
     * only user here.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
    /**
     * Created and attached in onCreate; layoutManager also gives savePosition the first fully
     * visible row and lets refreshList scroll back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reloaded from PodcastPreferences.getPlayerType on each onStart, so the STREAM default holds
     * only before the first start.
     */
    private PlayerType playerPreference = PlayerType.STREAM;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the label view is missing; other
     * code compares it with the no_track string to decide whether a new title may replace it, and
     * it is saved in instance state.
     */
    private String statusText;
    /**
     * Background of the music_controls layout, set only when applyColors gets a player color other
     * than -1.
     */
    private int controlsColor;
    /**
     * Read only as the argument to DisplayNames.getName when share text comes out empty.
     */
    int currentIndex = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Holds this starting value until applyThemeColors replaces it; tints play, pause, prev, next,
     * the time and title labels, and marks an active shuffle or repeat indicator.
     */
    private int primaryColor = -536870913;
    /**
     * Tint of an inactive shuffle or repeat indicator; applyThemeColors first copies primaryColor
     * into it and then replaces it with the theme's secondary text color when a toolbar theme is
     * found.
     */
    private int accentColor = -536870913;
    /**
     * Reference taken from the binder in audioConnection; it is cleared only in onDestroy, while
     * serviceBound tracks whether the binding is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before each bindService call, so onStart does not start a second bind while one is still
     * in flight; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * Asks for track 0 to be played once the service connects or the list refreshes, when no
     * explicit autoPlayTrack is set; each path that acts on it clears it.
     */
    private boolean refreshPending;
    /**
     * Each of these flags gates one context-menu entry and its handler in onContextItemSelected;
     * with the values shown, only the share entry appears.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * True when the track resources describe a playlist for the playlist manager to load or
     * expand; it decides the loading path in onCreate, saving in onStop and ad resumption in
     * onRestart, and is saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Carries all three receivers registered in onStart; they hear only broadcasts sent through
     * the same local manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Current phase of the paused-time blink; the blinker's runnable applies it and then flips it.
     */
    private boolean blinkVisible = false;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created with the activity, so it posts to the thread that built the activity; dialog work
     * from background task callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh item whose action view shows progress; null before the menu is created or when
     * needRefresh removed it, in which case showRefreshing only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh request made before the menu existed; onCreateOptionsMenu replays it by
     * calling showRefreshing. Saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false. Saved
     * in instance state.
     */
    private boolean needRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    /**
     * Tracks whether cacheConnection is bound, so onStart binds at most once and onStop unbinds
     * only when needed.
     */
    private boolean cacheBound;
    /**
     * The playlist the list shows. A resource-built, loaded, expanded or service-held instance can
     * replace it, which is why comparisons against the service go through isSamePlaylist rather
     * than reference equality.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest pendingAction;
    /**
     * Looked up lazily and cached; seekBar is fetched again on every refreshPlayerUi and nulled in
     * onStop.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Registered in onStart only when null and nulled again in onStop after unregistering, which
     * keeps registration balanced across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Display rotation read in onCreate; stays -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Sound request waiting on a permission dialog, a runtime permission answer or the
     * write-settings screen: the type is the menu group code 1, 2 or 3, and the index is the
     * track. Both return to -1 when the request is finished or dropped.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on first creation;
     * whichever of onServiceConnected or refreshList acts on it first plays it and resets it to
     * -1, so the autoplay happens once.
     */
    private int autoPlayTrack = -1;
    /**
     * Looked up on first use by setTimeCurrent, setTimeTotal and setTrackTitle; playTrack and
     * onStop null trackTitleView, so the next title update finds the view again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Runs on each bind of AudioService: it syncs the two playlists, redraws the indicators and
     * starts any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder hands over a reference that can come back null, hence the null checks
                // on audioService below.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // The UI refreshes before the playlists are reconciled, so the controls reflect
                // whatever the service is doing right now.
                refreshPlayerUi();
                // A service that is paused on this activity's playlist makes the elapsed-time
                // label start blinking.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // Three cases: a service with no tracks receives this activity's playlist; a
                // service holding the same playlist wins, and its instance replaces the local one
                // so that current index and state agree; a service busy with some other playlist
                // is left alone.
                if (playlist != null && audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Audio178015.this.playlist);
                        // startIndex 0 with autoplay off lets the service take the list without
                        // starting playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (Audio178015.this.playlist.isSamePlaylist(playlist)) {
                        Audio178015.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance, so the rows show the
                        // service's current track.
                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) Audio178015.this.recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit autoplay track takes precedence over refreshPending; both flags
                    // are cleared so that a later reconnect does not play again.
                    if (Audio178015.this.autoPlayTrack >= 0) {
                        playTrack(Audio178015.this.autoPlayTrack);
                        Audio178015.this.autoPlayTrack = -1;
                        Audio178015.this.refreshPending = false;
                    } else if (Audio178015.this.refreshPending) {
                        playTrack(0);
                        Audio178015.this.refreshPending = false;
                    }
                }
                // The indicators are drawn from stored preferences, not from the service list.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
    /**
     * Bound cache service, null until cacheConnection connects; several context-menu actions fall
     * back to starting AudioCacheService with intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Background reconciliation started on each cache connection; onStop cancels it.
     */
    private UpdateCacheTask cacheTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // The shared cache file is selected first and this activity's file is merged into
                // it; only then does the task run, so it sees the merged entries.
                cacheService.switchTo("audio_cache.dat");
                cacheService.loadAndMerge("Audio178015_cache.dat");
                // The task reaches the activity through its activity field, which must be set
                // before execute.
                cacheTask = new UpdateCacheTask();
                cacheTask.activity = Audio178015.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Any pending cache action is dropped along with the binding.
                cacheBound = false;
                pendingAction = null;
            }
        };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    // The flag is applied before it flips: starting from false, the first tick
                    // hides the label, the second shows it, and so on. stopTimeBlink makes the
                    // label visible again when blinking ends.
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    /**
     * Polls the service position once a second and reposts itself only while the service plays;
     * refreshPlayerUi makes the first post.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the label then shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    // Polling ends as soon as the service is not playing; a later Playing
                    // broadcast calls refreshPlayerUi, which posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    /**
     * Builds the listening_to text for an item: the title, then album, artist and year inside
     * parentheses, joined by commas with empty parts skipped, then the URI when the item is
     * shareable. Example: title T, no album, artist A and year Y give T (A, Y), or T (A, Y) u when
     * the item is shareable with URI u. An item with no title contributes its URI, and a null item
     * contributes nothing.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // The parenthesis opens only when at least one detail exists, so a bare title
                // stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title = (new StringBuilder()).append(title).append(" (").toString();
                    // The first detail present follows the parenthesis directly, and each later
                    // one gets a comma before it; with all three details the result is T (B, A,
                    // Y).
                    if (hasAlbum) {
                        title = (new StringBuilder()).append(title).append(album).toString();
                        if (hasArtist)
                            title = (new StringBuilder()).append(title).append(", ").append(artist).toString();
                        if (hasYear)
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                    } else if (hasArtist) {
                        title = (new StringBuilder()).append(title).append(artist).toString();
                        if (hasYear)
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                    } else if (hasYear) {
                        title = (new StringBuilder()).append(title).append(year).toString();
                    }
                    title = (new StringBuilder()).append(title).append(")").toString();
                }
                // The URI follows after a single space.
                if (item.isShareable())
                    if (title.length() > 0)
                        title = (new StringBuilder()).append(title).append(" ").append(item.uri).toString();
                    else
                        title = item.uri;
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // Always formatted through the listening_to string, so the result is never empty even when
        // text stays "".
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    /**
     * One click listener handles both yes and no, so it must tell them apart by its which
     * argument; a cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.yes, onclicklistener).setNegativeButton(android.R.string.no, onclicklistener)
                .setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Prepares the track info dialog from an item and optional stream metadata. The fetch fields
     * are cleared at once, so a state save during the hand-off does not restart the fetch; the
     * dialog work is then posted through handler to the activity's thread, since stream-task
     * callbacks are among the callers.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                 @Override
                 public final void run() {
                     // The progress dialog 3 is removed before info dialog 2 appears, so the two
                     // never stack.
                     removeDialog(3);
                     String details;
                     // StreamMetadata.empty() is compared by reference; onPrepareDialog passes it
                     // for a URL already known to fail, which gives a dialog with the item title
                     // alone.
                     if (metadata != null && metadata != StreamMetadata.empty()) {
                         String separator = System.getProperty("line.separator");
                         // A song title from the stream appears under the item title after a blank
                         // line.
                         if (metadata.getSongTitle().length() > 0)
                             trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                         else
                             trackInfoTitle = item.title;
                         // One line each: online or offline depending on whether status is
                         // nonzero, current listeners with unique listeners, peak listeners,
                         // maximum listeners and bitrate, joined by the platform line separator.
                         details = new StringBuilder()
                                 .append(getString(metadata.status != 0
                                         ? R.string.metadata_status_online
                                         : R.string.metadata_status_offline)).append(separator)
                                 .append(getString(R.string.metadata_current_listeners,
                                         Integer.valueOf(metadata.currentListeners),
                                         Integer.valueOf(metadata.uniqueListeners))).append(separator)
                                 .append(getString(R.string.metadata_peak_listeners,
                                         Integer.valueOf(metadata.peakListeners))).append(separator)
                                 .append(getString(R.string.metadata_max_listeners,
                                         Integer.valueOf(metadata.maxListeners))).append(separator)
                                 .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                                 .toString();
                     } else {
                         trackInfoTitle = item.title;
                         details = "";
                     }
                     trackInfoShoutcast = details;
                     // Artist, album and year are blanked so values from a previously shown file
                     // track cannot appear for a stream.
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     // Set before showDialog, so onPrepareDialog fills the views and a state save
                     // during display keeps the dialog open across recreation.
                     showingTrackInfo = true;
                     showDialog(2);
                     // The analytics label records whether the URI differs from the last one known
                     // to fail.
                     Analytics.logEvent("Audio", "Show Track Info",
                             isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                 }
            });
    }

    /**
     * Shows the shuffle state on its button: SEQUENTIAL uses the accent tint and SHUFFLE the
     * primary tint. A missing button is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
            ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (btn != null) {
                int color;
                switch (shufflemode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
                btn.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * Applies the mode to the activity list and to the service list, persists it under
     * PLAYLIST_MODE, and shows message as a toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            // Shuffling reorders the local list in place right away.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            // When the service holds a list in the same order as the local one, such as the same
            // instance just shuffled above, it is not shuffled a second time; a list in a
            // different order gets its own shuffle.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleService = false;
                if (playlist == null)
                    shuffleService = true;
                else
                    shuffleService = !servicePlaylist.hasSameOrder(playlist);
                if (shuffleService)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // Stored under the key that getShuffleMode reads; commit writes synchronously
                // before returning.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows the repeat state: OFF uses the plain repeat icon in the accent tint, ONE_TRACK uses
     * the repeat-one icon, and ALL_TRACKS uses the plain icon, both of these in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
            ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
            if (indicator != null) {
                int color;
                switch (repeatmode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
                indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * The service receives the mode first, then the local list, then the indicator, then
     * preferences. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // getRepeatMode reads this key back, with OFF as its default.
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows pause only when the caller reports playback and the service holds this activity's
     * playlist; otherwise play shows. A service playing another playlist therefore leaves this
     * screen showing play.
     */
    private void updatePlayPauseButtons(boolean playing) {
         boolean currentPlaylist = playing && isPlayingCurrentPlaylist();
         if (playButton == null)  playButton = (ImageButton) findViewById(R.id.play);
         if (playButton != null) {
             if (currentPlaylist) playButton.setVisibility(View.GONE);
             else playButton.setVisibility(View.VISIBLE);
         }
         if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

         if (pauseButton != null) {
             if (currentPlaylist) pauseButton.setVisibility(View.VISIBLE);
             else pauseButton.setVisibility(View.GONE);
         }
    }

    /**
     * True for a non-null URI that differs from lastBadUrl, the last stream URL whose metadata
     * fetch failed. Example: after u fails, isNewHtml(u) is false and the dialog skips the network
     * call, while any other URL gives true.
     */
    private boolean isNewHtml(String html) {
         if (html != null && !html.equals(lastBadUrl))
             return true;
         else
             return false;
    }

    /**
     * A track counts as present on disk only when the cache service is bound and the path it maps
     * to exists; with no service bound the answer is false.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Entry point for setting a sound once write-settings access is settled. The codes 1, 2 and 3
     * are the context-menu group ids and double as permission request codes, so
     * onRequestPermissionsResult can tell which sound type to set. The request goes into the
     * pending fields first, so each outcome—granted now, a rationale dialog, or the system
     * prompt—can resume it.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionStatus = ContextCompat.checkSelfPermission(this, permission);
        // 0 is PackageManager.PERMISSION_GRANTED: storage access is already granted, so the sound
        // is set at once and the pending request cleared.
        if (permissionStatus == 0) {
            switch (type) {
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            return;
        }
        // When the platform says the user should see a reason first, a yes/no dialog explains it;
        // yes asks for the permission, while no and cancel drop the pending request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            String prompt = getString(R.string.file_save_permission_request);

            android.content.DialogInterface.OnClickListener onClick = new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                        // The pending type, not the button, serves as the request code, so the
                        // answer returns to the matching case in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(
                                Audio178015.this, new String[] { permission },
                                pendingRingtoneType);

                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            };

            android.content.DialogInterface.OnCancelListener onCancel = new android.content.DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

            };

            showConfirmDialog(prompt, onClick, onCancel);
            return;
        } else {
            // No explanation is needed, so the system prompt appears with the type as request code
            // while the pending fields wait for the answer.
            ActivityCompat.requestPermissions(this, new String[] { permission }, type);
            return;
        }
    }

    /**
     * Ignores null or empty text; otherwise updates and reshows the single shared Toast.
     */
    private void showToast(String text) {
            if (text != null && text.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
    }

    /**
     * Used when the app may not write system settings: it stores the request, asks for consent
     * and, on yes, opens the platform's write-settings screen for this package with request code
     * 50, where onActivityResult resumes the request from the pending fields. No and cancel drop
     * the request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener onClick = new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    android.content.Intent intent = new Intent(
                            "android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI makes the settings screen open on this app's own entry.
                    intent.setData(Uri
                            .parse("package:pro.holy.bible.king.james"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }

        };

        android.content.DialogInterface.OnCancelListener onCancel = new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(prompt, onClick, onCancel);
    }

    /**
     * Finds the total-time label on first use; a missing view makes the call a no-op.
     */
    private void setTimeTotal(String text) {
            if (timeTotalView == null)
                timeTotalView = (TextView) findViewById(R.id.time_total);
            if (timeTotalView != null)
                timeTotalView.setText(text);
    }

    /**
     * setShuffleMode writes the same key as a literal, so the two must stay equal.
     */
    static final private String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Computes primaryColor and accentColor and tints the player controls with them. -1 means no
     * explicit color, so primary then comes from the toolbar theme's primary text color, and the
     * previous value stays when the theme attribute is absent. Accent starts as primary and
     * becomes the theme's secondary text color, with primary passed to ThemeUtils as the fallback.
     */
    private void applyThemeColors(int toolbarColor) {
            int themeResId;

            if (toolbarColor != -1) {
                primaryColor = toolbarColor;
            } else {
                themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
                if (themeResId != 0) {
                    primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                }
            }
            accentColor = primaryColor;
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
            }

            // Transport buttons and time labels take the primary color; the shuffle and repeat
            // indicators below take the accent, matching their inactive look until
            // updateShuffleIndicator and updateRepeatIndicator repaint them.
            ImageView view = (ImageView) findViewById(R.id.play);
            if (view != null)
                view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

            view = (ImageView) findViewById(R.id.pause);
            if (view != null)
                view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

            TextView title = (TextView) findViewById(R.id.track_title);
            if (title != null)
                title.setTextColor(primaryColor);

            TextView timeCurrent = (TextView) findViewById(R.id.time_current);
            if (timeCurrent != null)
                timeCurrent.setTextColor(primaryColor);

            ImageView controlButton = (ImageView) findViewById(R.id.prev);
            if (controlButton != null)
                controlButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            controlButton = (ImageView) findViewById(R.id.next);
            if (controlButton != null)
                controlButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

            controlButton = (ImageView) findViewById(R.id.indicator_shuffle);
            if (controlButton != null)
                controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

            controlButton = (ImageView) findViewById(R.id.indicator_repeat);
            if (controlButton != null)
                controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

            TextView totalText = (TextView) findViewById(R.id.time_total);
            if (totalText != null)
                totalText.setTextColor(primaryColor);
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index, a non-null
     * item, not a live stream and, for ringtones, a device with telephony. Each failure shows a
     * long Toast. On success SetRingtoneService starts with the item, the playlist folder and the
     * sound type, and SetRingtoneReceiver listens for that service's RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        AudioItem item = null;
        String external = "mounted";
        if (Environment.getExternalStorageState().equals(external)) {
            if (this.playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream cannot become a sound of any type.
                    if (item.type.isLive()) {
                        String prompt =
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on any device.
                    if (!isPhone()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            String prompt = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    String prompt = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                }
            } else {
                String prompt = getString(R.string.error_no_playlist);
                Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
            }
        } else {
            String prompt =
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText updates even when the label cannot be found, so the title survives into instance
     * state and later comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Plays a track by index on this activity's playlist. The local cursor moves first, then the
     * item is looked up through the adapter; without an adapter item or a bound service nothing
     * more happens. Otherwise the playlist goes to the service, a play action with TRACK_INDEX
     * starts, and the same intent binds the service when it is not bound yet; when it is bound,
     * the UI refreshes at once.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (adapter != null) {
            audioitem = adapter.getItem(index);
        }
        if (audioitem != null)
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The intent takes its action from the service instance and its target class from
                // getClass, so the start reaches that same service.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                                .getClass());
                intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the cached label forces the next setTrackTitle to look the view up
                // again.
                trackTitleView = null;

                // bindPending keeps onStart from binding again while this bind is in flight.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
    }

    /**
     * Maps a RingtoneManager type constant to its display string for messages; any other value,
     * the listed 3 included, throws IllegalArgumentException. Callers in this class pass only the
     * three constants.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException((new StringBuilder())
                    .append("Invalid type: ").append(type).toString());
        }
        return getString(resId);
    }

    /**
     * Returns the lowercased activity type followed by _event, that is audio_event.
     */
    private static String getAnalyticsEvent() {
        return (new StringBuilder()).append("Audio".toLowerCase())
                .append("_event").toString();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * carrying the key, load mode, current shuffle and repeat modes and owner class is published
     * through the manager's static setCurrentPlaylist before the EXPAND intent starts; the result
     * returns as PLAYLIST_EXPANDED to PlaylistManagerReceiver, which hides the progress this
     * method shows.
     */
    private void expandPlaylist() {
            Intent intent = new Intent(
                    "pro.holy.bible.king.james.Audio178015.PlaylistManager.action.EXPAND",
                    (android.net.Uri) null, getApplicationContext(),
                    pro.holy.bible.king.james.Audio178015_PlaylistManager.class);

            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(pro.holy.bible.king.james.Audio178015.this);
            playlistExpander.key = "Audio178015/playlist_513723_552196_178015";
            playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            playlistExpander.shuffleMode = getShuffleMode();
            playlistExpander.repeatMode = getRepeatMode();
            playlistExpander.ownerClassName = getClass().getName();

            Playlist playlist = playlistExpander.build();
            pro.holy.bible.king.james.Audio178015_PlaylistManager.setCurrentPlaylist(playlist);

            // The intent carries resource ids, not contents; the manager reads the files, titles,
            // descriptions and types arrays itself.
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio178015_track_files);

            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio178015_track_titles);

            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio178015_track_descriptions);
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio178015_track_types);

            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                    "Audio178015_playlist.json");

            // The expanded playlist is saved under the same filename that the LOAD intent in
            // onCreate reads back.
            intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(intent);
            showRefreshing();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the scroll position that savePosition stored. A pending
     * autoplay runs only when the service is stopped, or paused on a different playlist, so it
     * never interrupts playback already under way; the request is cleared either way.
     */
    private void refreshList() {
            if (recyclerView == null) {
                    return;
            }
            if (recyclerView.getAdapter() == null) {
                // The activity serves as context, item-click listener and context-menu listener
                // for the adapter; the row layout is specific to this playlist.
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio178015));
            } else {
                PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.setPlaylist(playlist);
                }
            }
            // listIndex lives in the activity's own preferences file from getPreferences, not in
            // the shared file from getPrefs.
            int listIndex = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(0);
                    refreshPending = false;
                }
            }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity-scoped
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF; valueOf throws for a stored name that
     * is not a RepeatMode constant. The fallbacks to the playlist, then the service, then OFF
     * apply only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Follows the same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, saving -1 (no such row, as in an empty
     * list) as 0, plus the playlist's player state and current track when a playlist exists.
     * refreshList scrolls back to listIndex.
     */
    private void savePosition() {
            if (layoutManager == null) {
                    return;
            }
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                    listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor listIndexPrefs = prefs.edit();
                if (listIndexPrefs != null) {
                    listIndexPrefs.putInt("listIndex", listIndex);
                    if (playlist != null) {
                            listIndexPrefs.putString("playerState", playlist.playerState.name());
                            listIndexPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    listIndexPrefs.commit();
                }
            }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches with this
     * activity's; this test decides whether transport buttons and broadcasts act on the service.
     */
    private boolean isPlayingCurrentPlaylist() {
            return (audioService != null && playlist != null && playlist
                            .isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so writing counts as allowed;
     * from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is stored and onCreateOptionsMenu replays it.
     */
    private void showRefreshing() {
           if (refreshItem != null) {
               MenuItemCompat.expandActionView(this.refreshItem);
               startProgressWhenReady = false;
           } else {
               startProgressWhenReady = true;
           }
    }

    /**
     * Collapses the progress view when one exists and clears any deferred request.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the player controls in line with the service. When nothing is bound or the service
     * holds another playlist, the seek bar is disabled and zeroed, the labels reset to 0:00 and
     * no_track, blinking stops and the rows redraw. Otherwise the seek bar range and position, the
     * time labels and the button state come from the service, and position polling starts while it
     * plays.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up fresh each time, since onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String timeString;
                int duration;
                String totalString;

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none shows yet or it still
                    // says no_track, so a text already set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                                    || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The variable holds first the position and then the duration; for either, -1
                    // from the service becomes 0:00 on the label.
                    duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        timeString = TimeFormat.format(duration);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setTimeCurrent(timeString);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalString = TimeFormat.format(duration);
                    } else {
                        totalString = "0:00";
                    }
                    setTimeTotal(totalString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it plays this playlist, while the
                // current-time label follows the thumb either way; progress set from code is
                // ignored because fromUser is false for it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter and starts SAVE with the
     * shared filename; PLAYLIST_SAVED reports completion.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "pro.holy.bible.king.james.Audio178015.PlaylistManager.action.SAVE",
                (android.net.Uri) null, this,
                pro.holy.bible.king.james.Audio178015_PlaylistManager.class);

        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio178015_playlist.json");

        // The playlist is published before the intent starts, so the manager saves this instance.
        pro.holy.bible.king.james.Audio178015_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops blinking and leaves the label visible; nothing happens when the label was never looked
     * up.
     */
    private void stopTimeBlink() {
            if (blinker != null && timeCurrentView != null) {
                blinker.stop();

                timeCurrentView.setVisibility(View.VISIBLE);
            }
    }

    private void setTimeCurrent(String text) {
            if (timeCurrentView == null)
                timeCurrentView = (TextView) findViewById(R.id.time_current);
            if (timeCurrentView != null)
                timeCurrentView.setText(text);
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncWithServicePlaylist(Playlist activePlaylist) {
        // Nothing changes without a service or a playlist, and a service with no playlist simply
        // receives the new one.
        if (audioService != null && activePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service list is compared with the playlist field; both callers assign the
                // new list to that field before calling, so in practice this is the new list too.
                // A service on a different playlist keeps it, and the method returns early.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(activePlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when the new list holds the same
                    // item at that index; otherwise the current item is looked up by identity,
                    // then by URI. Example: the service is on index 3 and the new list holds that
                    // item at 5, so indexOf returns 5 and the cursor moves there.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.areSame(activePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem newTrack = audioService.getCurrentItem();
                        if (newTrack != null) {
                            newIndex = activePlaylist.indexOf(newTrack);
                            if (newIndex == -1) {
                                newIndex = activePlaylist.indexOfUri(newTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and leaves the new list's cursor
                    // unchanged.
                    if (activePlaylist.isValidIndex(newIndex)) {
                        activePlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Reached when the lists match or have just been aligned: the new list takes the
                // service's player state.
                activePlaylist.playerState = audioService.getState();
            }
            // startIndex is reset, while autoplay is left as it was.
            audioService.setPlaylist(activePlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A player color of -1 leaves the controls background as it is; the toolbar color goes through
     * applyThemeColors in every case.
     */
    @Override
    protected final void applyColors(int playerColor, int toolbarColor) {
        if (playerColor != -1) {
            controlsColor = playerColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                   musicLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Builds the long-press menu for a track. Group ids encode the action—6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share—and the item id carries the track index, which
     * onContextItemSelected decodes. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone-capable device, matching the check in
            // setRingtoneFromTrack.
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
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
     * Negative indices are ignored; any other index starts playback and logs a Play event.
     */
    @Override
    public final void onItemClick(int trackIndex) {
            if (trackIndex < 0) {
                    return;
            }
            playTrack(trackIndex);

            getAnalyticsEvent();
            getString(R.string.Audio178015_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio178015");
    }

    @Override
    protected final String getActivityTitle() {
            return getString(R.string.Audio178015_activity_title);
    }

    /**
     * Ads follow the shared helper's setting.
     */
    @Override
    protected final boolean shouldShowAds() {
            return adHelper.isEnabled(this, "none");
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
     * Request 50 comes back from the write-settings screen. When writing is now allowed, a pending
     * request resumes through setRingtoneWithPermission, which still handles the storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and asks it to play the
     * current index, or 0 without a playlist; pause and stop send those actions. Prev and next go
     * to the service only when it plays this playlist, and otherwise move the local cursor and
     * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again, each change with a Toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    service
                                    .putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
                                                    playlist != null ? playlist.getCurrentIndex()
                                                                    : 0);
                    // PLAYER_TYPE 0 is the same value that the START intent in onStart carries.
                    service.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                    startService(service);
                    getAnalyticsEvent();
                    getString(R.string.Audio178015_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio178015");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass()));
                } else if (playlist != null) {
                    // With the service idle or on another playlist, only the highlighted row moves
                    // and nothing plays.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The stored mode, not the playlist field, decides the next step in the cycle.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
                default:
                    break;
                }
            }
        }
    }

    /**
     * Carries out context-menu choices. The item id is the track index and the group id the
     * action: 6 info, 1 to 3 sound setting, 4 share, 11 download and play, 12 download, 13 cancel
     * download, 14 and 15 play, 16 pause, 17 stop, 18 restart from zero, 19 delete the cached
     * file. An item id of -1 or an unknown group goes to super; otherwise the result is true even
     * when a precondition stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
        default:
            return super.onContextItemSelected(item);

        // Storing pendingItem before showDialog(3) is what starts the fetch, because
        // onPrepareDialog for the progress dialog reads it.
        case 6:
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null) {
                    audioitem.type.isLive();
                    pendingItem = audioitem;
                    showDialog(3);
                }
            }
            break;

        // Write-settings access is checked first; the storage permission follows inside
        // setRingtoneWithPermission.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, trackIndex);
                } else {
                    requestWriteSettings(1, trackIndex);
                }
            }
            break;

        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, trackIndex);
                } else {
                    requestWriteSettings(2, trackIndex);
                }
            }
            break;

        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, trackIndex);
                } else {
                    requestWriteSettings(3, trackIndex);
                }
            }
            break;

        case 4:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null) {
                        String shareText = buildNowPlayingText(audioitem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, new Object[] {
                                    DisplayNames.getName(this, currentIndex)
                            });
                        // The text goes out as EXTRA_TEXT of a plain-text ACTION_SEND intent.
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                if (intent != null) {
                    startActivity(intent);
                    break;
                }
            }
            break;

        // Downloads a cacheable, non-live track and plays it afterwards. A play intent for
        // AudioService carries the track index, playlist id, manager prefix, title and a
        // PendingIntent that reloads the playlist file; it is wrapped in a service PendingIntent
        // and handed to the cache service, directly when bound or through a DOWNLOAD intent
        // otherwise.
        case 11:
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLive()) {
                    // Each PendingIntent gets a fresh request code from RequestCodes.next, because
                    // the platform returns an existing PendingIntent for an equal intent with the
                    // same code, and these play intents differ only in their extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioitem.title;
                    Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio178015_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio178015_PlaylistManager.createLoadIntent(this,
                            "Audio178015_playlist.json");
                    // The nested PendingIntent asks the playlist manager to load
                    // Audio178015_playlist.json.
                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // A null PendingIntent stops the action with an error Toast.
                    if (service == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (cacheService != null) {
                        cacheService.download(audioitem.uri, false, true, service);
                    } else {
                        Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioitem.uri);
                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", service);
                        startService(downloadIntent);
                    }
                    getAnalyticsEvent();
                    getString(R.string.Audio178015_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio178015");
                    return true;
                }
            }
            break;

        // Downloads only, without autoplay: directly when bound, otherwise through a DOWNLOAD
        // intent with AUTOPLAY false.
        case 12:
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(audioitem.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioitem.uri);
                    downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;

        // Cancelling needs a bound cache service; without one the case breaks and the method still
        // returns true.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null) {
                    cacheService.cancelDownload(audioitem.uri);
                    return true;
                }
            }
            break;

        // Both play groups do the same thing.
        case 14:
        case 15:
            playTrack(trackIndex);
            getAnalyticsEvent();
            getString(R.string.Audio178015_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio178015");
            return true;

        // Pause applies only when the service plays this playlist and the chosen row is its
        // current track.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;

        // Restarts a track from zero. On the current track of this playlist in the service, the
        // service seeks to 0; the saved progress in the cache resets whenever the cache is bound,
        // and the rows redraw when anything changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean reset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                    }
                    reset = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                    reset = true;
                }
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        // Deletes the cached file, directly when bound or through a DELETE intent to
        // AudioCacheService.
        case 19:
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(audioitem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioitem.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;
        }
        return true;
    }

    /**
     * Builds the screen: it inflates the control stub, wires the buttons, sets up the list,
     * restores dialog and title state and picks how the playlist arrives. With the playlist
     * manager idle, an expandable playlist is requested with LOAD and arrives by broadcast, while
     * any other playlist is built from resources at once; with the manager busy, its pending
     * broadcast is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio178015_activity_title);
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than
            // overriding it.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsViewStub.inflate();
            if (inflated == null) {
                musicControlsViewStub.setVisibility(View.GONE);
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

        // setHasFixedSize tells RecyclerView that adapter changes do not change the size of the
        // view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // rotated marks a recreation during which a track info dialog was showing or a fetch was
        // running; it sets the cached-playlist age limit in the LOAD request below to 0.
        boolean rotated = false;
        if (savedInstanceState != null) {
            rotated = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = rotated;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                        .getParcelable("GettingTrackInfo");

            // A restored pendingItem means a fetch was running, which counts as such a recreation
            // too.
            if (pendingItem != null)
                     rotated = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title shows again before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Launch extras are read only on first creation, so recreation does not autoplay again.
        if (intent != null && savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // This branch runs when the manager is neither loading nor expanding.
        if (!pro.holy.bible.king.james.Audio178015_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178015_track_types,
                    R.array.Audio178015_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A cached playlist older than one day is reloaded, unless state is being restored.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || rotated)
                        maxAgeMillis = 0;
                // The LOAD result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
                // makes the receiver expand instead.
                Intent loadIntent = new Intent(
                        "pro.holy.bible.king.james.Audio178015.PlaylistManager.action.LOAD",
                        (android.net.Uri) null, this,
                        pro.holy.bible.king.james.Audio178015_PlaylistManager.class);
                loadIntent.putExtra(
                        "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                        "Audio178015_playlist.json");
                loadIntent.putExtra(
                        "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                this.startService(loadIntent);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio178015/playlist_513723_552196_178015";
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Audio178015_track_files,
                        R.array.Audio178015_track_titles,
                        R.array.Audio178015_track_descriptions,
                        R.array.Audio178015_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // Expandability is recomputed only on first creation; a recreation keeps the restored
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio178015_track_types,
                        R.array.Audio178015_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion still in progress shows its progress indicator again.
            if (pro.holy.bible.king.james.Audio178015_PlaylistManager.isExpanding(this)) {
                 showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.load();

        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
                displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info dialog, whose view stays in
     * trackInfoView for onPrepareDialog, and 3 is the indeterminate progress shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                android.view.View view = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                trackInfoView = view;

                return (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                // Dismissing the info dialog by button or by cancel clears
                                // showingTrackInfo, so it is not restored on recreation.
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog
                        .setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the running fetch and
                                // removes the dialog, so it is built fresh next time.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                return progressdialog;

            default:

                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh, and replays any deferred
     * progress request now that refreshItem exists; the last step goes to the base class's
     * createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);

            if (shareMenuAllowed) {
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
                refreshItem = menu.findItem(R.id.refresh);
                if (startProgressWhenReady) {
                        showRefreshing();
                }
            } else {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running fetch and drops the service reference; onStop has already released the
     * binding.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options. Share builds its text from the service's now-playing text plus the URI
     * of a shareable current item, else from the playlist's current item, else from a display-name
     * fallback; the repeat items need a playlist; refresh saves the list position and expands the
     * playlist. Unhandled items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        String nowPlaying;
        boolean handled = false;
        switch (itemId) {
        default:
            break;
        case R.id.goto_current_track:
            String prompt = getString(R.string.no_current_track);
            Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            String shareText = "";
            // The service's text is used only when it is non-empty and not no_track.
            if (audioService != null && audioService.hasTrack()) {
                nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isShareable()) {
                        if (shareText.length() > 0) {
                                shareText = (new StringBuilder())
                                                .append(shareText).append(" ")
                                                .toString();
                        }
                        shareText = (new StringBuilder()).append(shareText)
                                        .append(audioitem.uri).toString();
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioitem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(audioitem);
            }

            if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[] {
                                    DisplayNames.getName(this, currentIndex)
                    });
            }

            Intent intent = new Intent("android.intent.action.SEND");

            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);

            handled = true;

            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // The shuffle items leave handled false, so the base class sees them too.
        case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

        case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

        case R.id.stop:
                if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
                }

                handled = true;
                break;

        // The list position is saved before expansion replaces the playlist, so refreshList can
        // scroll back.
        case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio178015_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio178015");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Saves the list position on every pause, so refreshList can restore it.
     */
    @Override
    protected void onPause() {
            super.onPause();

            savePosition();

            retained = false;
    }

    /**
     * Fills the managed dialogs before they show. For 2, each section—artist, album, year,
     * trackInfoShoutcast and description—shows its heading, separator and text only when its value
     * is non-empty. For 3, it starts the fetch for pendingItem: stream metadata for live items,
     * file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                 if (trackInfoView != null) {
                                 TextView titleTextView;

                                 View textView = trackInfoView.findViewById(R.id.title_text);
                                 if (textView != null) {
                                         titleTextView = (TextView) textView;
                                         // An empty title falls back to track_has_no_title.
                                         titleTextView
                                                         .setText(trackInfoTitle != null && trackInfoTitle
                                                                         .length() > 0 ? trackInfoTitle
                                                                         : getString(R.string.track_has_no_title));
                                 }

                                 textView = trackInfoView
                                                 .findViewById(R.id.artist_heading);
                                 View separator = trackInfoView
                                                 .findViewById(R.id.artist_line);
                                 TextView artistTextView = (TextView) trackInfoView
                                                 .findViewById(R.id.artist_text);
                                 if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                                         if (textView != null) {
                                                 textView.setVisibility(View.VISIBLE);
                                         }
                                         if (separator != null) {
                                                 separator.setVisibility(View.VISIBLE);
                                         }
                                         if (artistTextView != null) {
                                                 artistTextView.setText(trackInfoArtist);
                                                 artistTextView.setVisibility(View.VISIBLE);
                                         }
                                 } else {
                                         if (textView != null) {
                                                 textView.setVisibility(View.GONE);
                                         }
                                         if (separator != null) {
                                                 separator.setVisibility(View.GONE);
                                         }
                                         if (artistTextView != null) {
                                                 artistTextView.setVisibility(View.GONE);
                                         }
                                 }

                                 textView = trackInfoView
                                                 .findViewById(R.id.album_heading);
                                 separator = trackInfoView
                                                 .findViewById(R.id.album_line);
                                 TextView albumTextView = (TextView) trackInfoView
                                                 .findViewById(R.id.album_text);
                                 if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                                         if (textView != null) {
                                                 textView.setVisibility(View.VISIBLE);
                                         }
                                         if (separator != null) {
                                                 separator.setVisibility(View.VISIBLE);
                                         }
                                         if (albumTextView != null) {
                                                 albumTextView.setText(trackInfoAlbum);
                                                 albumTextView.setVisibility(View.VISIBLE);
                                         }
                                 } else {
                                         if (textView != null) {
                                                 textView.setVisibility(View.GONE);
                                         }
                                         if (separator != null) {
                                                 separator.setVisibility(View.GONE);
                                         }
                                         if (albumTextView != null) {
                                                 albumTextView.setVisibility(View.GONE);
                                         }
                                 }

                                 textView = trackInfoView
                                                 .findViewById(R.id.year_heading);
                                 separator = trackInfoView
                                                 .findViewById(R.id.year_line);
                                 TextView yearTextView = (TextView) trackInfoView
                                                 .findViewById(R.id.year_text);
                                 if (trackInfoYear != null && trackInfoYear.length() > 0) {
                                         if (textView != null) {
                                                 textView.setVisibility(View.VISIBLE);
                                         }
                                         if (separator != null) {
                                                 separator.setVisibility(View.VISIBLE);
                                         }
                                         if (yearTextView != null) {
                                                 yearTextView.setText(trackInfoYear);
                                                 yearTextView.setVisibility(View.VISIBLE);
                                         }
                                 } else {
                                         if (textView != null) {
                                                 textView.setVisibility(View.GONE);
                                         }
                                         if (separator != null) {
                                                 separator.setVisibility(View.GONE);
                                         }
                                         if (yearTextView != null) {
                                                 yearTextView.setVisibility(View.GONE);
                                         }
                                 }

                                 textView = trackInfoView
                                                 .findViewById(R.id.shoutcast_heading);
                                 separator = trackInfoView
                                                 .findViewById(R.id.shoutcast_line);
                                 TextView shoutcastTextView = (TextView) trackInfoView
                                                 .findViewById(R.id.shoutcast_text);
                                 if (trackInfoShoutcast != null
                                                 && trackInfoShoutcast.length() > 0) {
                                         if (textView != null) {
                                                 textView.setVisibility(View.VISIBLE);
                                         }
                                         if (separator != null) {
                                                 separator.setVisibility(View.VISIBLE);
                                         }
                                         if (shoutcastTextView != null) {
                                                 shoutcastTextView.setText(trackInfoShoutcast);
                                                 shoutcastTextView.setVisibility(View.VISIBLE);
                                         }
                                 } else {
                                         if (textView != null) {
                                                 textView.setVisibility(View.GONE);
                                         }
                                         if (separator != null) {
                                                 separator.setVisibility(View.GONE);
                                         }
                                         if (shoutcastTextView != null) {
                                                 shoutcastTextView.setVisibility(View.GONE);
                                         }
                                 }

                                 textView = trackInfoView
                                                 .findViewById(R.id.description_heading);
                                 separator = trackInfoView
                                                 .findViewById(R.id.description_line);
                                 TextView descriptionView = (TextView) trackInfoView
                                                 .findViewById(R.id.description_text);
                                 if (trackInfoDescription != null
                                                 && trackInfoDescription.length() > 0) {
                                         if (textView != null) {
                                                 textView.setVisibility(View.VISIBLE);
                                         }
                                         if (separator != null) {
                                                 separator.setVisibility(View.VISIBLE);
                                         }
                                         if (descriptionView != null) {
                                                 descriptionView.setText(trackInfoDescription);
                                                 descriptionView.setVisibility(View.VISIBLE);

                                                 // The scroll is posted so it runs after layout;
                                                 // trackInfoScrollY came from saved instance state or
                                                 // was reset to 0.
                                                 final ScrollView scrollView =
                                                         (ScrollView) trackInfoView
                                                                         .findViewById(R.id.scrollview);
                                                 if (scrollView != null) {
                                                         scrollView.post(new Runnable() {
                                                                 @Override
                                                                 public final void run() {
                                                                         scrollView
                                                                                         .scrollTo(0,
                                                                                                         trackInfoScrollY);
                                                                 }
                                                         });
                                                 }
                                         }
                                 } else {
                                         if (textView != null) {
                                                 textView.setVisibility(View.GONE);
                                         }
                                         if (separator != null) {
                                                 separator.setVisibility(View.GONE);
                                         }
                                         if (descriptionView != null) {
                                                 descriptionView.setVisibility(View.GONE);
                                         }
                                 }
                                 return;
                         }
            }
        } else if (id == 3) {
            final AudioItem audioitem = pendingItem;
            if (audioitem != null) {
                // For live streams, a URL not known to fail is queried with StreamInfoTask, while
                // a known-bad one goes straight to the dialog with empty metadata.
                if (audioitem.type.isLive()) {
                    if (isNewHtml(audioitem.uri)) {
                        pendingItem = audioitem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                // A null result marks the URL as bad, so the next request skips
                                // the network.
                                if (metadata == null) {
                                    lastBadUrl = audioitem.uri;
                                }
                                showTrackInfo(audioitem, metadata);
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { audioitem.uri });
                        return;
                    }
                    showTrackInfo(audioitem, StreamMetadata.empty());
                    return;
                }
                // For file tracks, TrackInfoListener receives title, album, artist and year, and
                // the result reaches the UI through handler.
                pendingItem = audioitem;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackMetadata info) {
                        // A null result is replaced by an empty TrackMetadata, leaving every field
                        // null so the title falls back to the item's title.
                        if (info == null) info = new TrackMetadata();
                        onTrackInfo(info.title, info.album, info.artist, info.year);
                    }

                    public void onTrackInfo(final String title, final String album, final String artist,
                            final String year) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // A null or empty title falls back to the item title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioitem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioitem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as a file descriptor under the playlist folder; other items
                // pass their URI to the task.
                if (audioitem.isAsset()) {
                    TrackInfoTask assetTask = new TrackInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String url = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder audio and URI a.mp3 give audio/a.mp3, while a null or
                        // empty folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioitem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoTask remoteTask = new TrackInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[] { audioitem.uri });
                return;
            }
            // With no pending item, the progress dialog is removed and the failure logged.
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
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modesMenu = menu.findItem(R.id.shuffle_mode);
        if (modesMenu != null) {
                SubMenu submenu = modesMenu.getSubMenu();
                if (submenu != null) {
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        int modeMenuId = R.id.shuffle_mode_on;
                        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                            modeMenuId = R.id.shuffle_mode_off;
                        }

                        MenuItem item = submenu.findItem(modeMenuId);
                        if (item != null) {
                            item.setChecked(true);
                        }
                }
        }

        modesMenu = menu.findItem(R.id.repeat_mode);
        if (modesMenu != null) {
            SubMenu submenu = modesMenu.getSubMenu();
            if (submenu != null) {
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        int modeMenuId = R.id.repeat_mode_off;
                        switch (repeatMode) {
                        case ONE_TRACK:
                                modeMenuId = R.id.repeat_mode_single;
                                break;

                        case ALL_TRACKS:
                                modeMenuId = R.id.repeat_mode_all;
                                break;

                        default:
                                break;
                        }

                        MenuItem item = submenu.findItem(modeMenuId);
                        if (item != null) {
                                item.setChecked(true);
                        }

                }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound types from setRingtoneWithPermission; a grant sets that sound
     * from pendingTrackIndex, and a denial does nothing. Other codes go to super, and the pending
     * request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Resumes ads on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
            super.onRestart();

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

    /**
     * Marks that a configuration change is keeping state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
            retained = true;
            return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, fetch, title and menu state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (pendingItem != null) {
               outState.putParcelable("GettingTrackInfo", pendingItem);
            }
            outState.putString("LastBad7Html", lastBadUrl);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

            // The scroll position is read from the live view only while the dialog shows;
            // otherwise no value is saved and onCreate restores 0.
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
            outState.putBoolean("NeedRefreshAction", needRefresh);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent and AudioCacheService unless they are already bound
     * or binding, registers the service, ringtone and playlist receivers on the local broadcast
     * manager once each, and refreshes the controls. The connections complete later, in their own
     * callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerPreference = PodcastPreferences.getPlayerType(this);

        IntentFilter filter;

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent service =
                    new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            service.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

            bindService(service, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
                filter = new IntentFilter(
                                "pro.holy.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("pro.holy.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("pro.holy.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("pro.holy.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("pro.holy.bible.king.james.Audio178015.PlaylistManager.broadcast.ERROR");

                filter.addCategory("android.intent.category.DEFAULT");
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                        broadcastManager.registerReceiver(
                                        playlistReceiver, filter);
                }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !pro.holy.bible.king.james.Audio178015_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task is cancelled before the cache service it reads is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views and blinking are reset because the next start rebuilds them from the service.
        trackTitleView = null;
        seekBar = null;

        stopTimeBlink();
        hideRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Item whose info is being fetched: case 6 sets it, onPrepareDialog reads it, the result
     * handlers clear it, and it is saved as a parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Last URL whose stream metadata fetch failed; task listeners write it, and being volatile, a
     * write from any thread is seen by the next read.
     */
    volatile String lastBadUrl;

    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    View trackInfoView;
    /**
     * True while the info dialog is up; the trackInfo fields below hold its content, and all of
     * them are saved across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the set-ringtone service.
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
     * Reacts to playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it with the service, redraw the list and indicators
     * and, when allowed, hand it to the service; LOADED also saves it and refreshes the player UI,
     * while EXPANDED hides the progress. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("pro.holy.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service receives the new list only when it is bound and holds no playlist or
                // the same one; a service busy with another playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The modes come from preferences, so the stored choice replaces whatever modes
                // the loaded instance had.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = pro.holy.bible.king.james.Audio178015_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the stored modes and the service's state,
                    // goes straight back to the manager's SAVE.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("pro.holy.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("pro.holy.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = pro.holy.bible.king.james.Audio178015_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshing();
                return;
            }
            // ERROR carries a PlaylistStatus name, and an expansion error hides the progress.
            if (!"pro.holy.bible.king.james.Audio178015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio178015.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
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
        public void onReceive(Context context, android.content.Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring all of them while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (!isPlayingCurrentPlaylist()) {
                            return;
                    }
                    // The STATE extra is parsed with PlaybackState.valueOf.
                    if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                            String playerStateName = intent
                                            .getStringExtra("pro.holy.bible.king.james.extra.STATE");
                            intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                            switch (AudioService.PlaybackState.valueOf(playerStateName)) {
                            // Preparing shows the pause button and zeroes progress while the new
                            // title goes up.
                            case Preparing:
                                if (audioService != null) {
                                    setTrackTitle(audioService.getNowPlayingText());
                                }
                                updatePlayPauseButtons(true);
                                stopTimeBlink();
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setTimeCurrent("0:00");
                                break;
                            // Stopped zeroes progress and time, shows play, and blanks the title
                            // unless it already says no_track.
                            case Stopped:
                                if (seekBar == null) {
                                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                                }
                                if (seekBar != null) {
                                        seekBar.setProgress(0);
                                }
                                setTimeCurrent("0:00");
                                updatePlayPauseButtons(false);
                                stopTimeBlink();
                                if (statusText != null
                                                && !statusText.equals(getString(R.string.no_track))) {
                                        setTrackTitle("");
                                }
                                break;
                            // Playing rebuilds the controls, which also restarts position polling.
                            case Playing:
                                refreshPlayerUi();
                                updatePlayPauseButtons(true);
                                stopTimeBlink();
                                break;
                            // Paused shows play and starts the elapsed-time blink.
                            case Paused:
                                updatePlayPauseButtons(false);
                                if (blinker != null) blinker.start();
                                break;
                            default:
                                break;
                            }

                            // The rows redraw after any state change, so the current-track marker
                            // follows.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                            return;
                    }
                    // A position broadcast moves the seek bar and label to the extra's value,
                    // which is 0 when absent.
                    if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                            if (seekBar != null) {
                                int seekPosition = intent.getIntExtra(
                                                "pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                                seekBar.setProgress(seekPosition);
                                setTimeCurrent(TimeFormat.format(seekPosition));
                            }
                            return;
                    }
                    if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                            if (nowPlayingText != null && nowPlayingText.length() != 0) {
                                    // While the service is stopped and a title other than no_track
                                    // shows, an incoming text becomes an empty title; an empty or
                                    // missing text shows no_track.
                                    if (audioService != null &&
                                                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                                                    statusText != null &&
                                                    !statusText.equals(getString(R.string.no_track))) {
                                            nowPlayingText = "";
                                    }
                            } else {
                                    nowPlayingText = getString(R.string.no_track);
                            }

                            setTrackTitle(nowPlayingText);
                            return;
                    }
                    // An ERROR with a message puts that message in the title.
                    if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                                    && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent
                                            .getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                    }
            }
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player.
    final class UpdateCacheTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads; set before execute.
         */
        Audio178015 activity;

        /**
         * Runs on a background thread and returns whether any entry changed. With the service
         * bound, it reconciles downloaded flags with the files, starts queued downloads on Wi-Fi,
         * stops stale playing marks and sets the current track's state; without the service it
         * only reconciles downloaded flags. Cancellation ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Queued downloads start only while on Wi-Fi.
                boolean downloadAllowed = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, the empty item is used, so isSameAs
                    // finds no current track.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A persistent entry is marked not downloaded when its file is
                                    // missing.
                                    if (!activity.cachedFileExists(url)) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(url)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused, and unchanged otherwise.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem track = activity.playlist.getItem(j);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (activity.cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (activity.cachedFileExists(url)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(url))
                                        activity.cacheService.setItemDownloaded(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the info fields from TrackMetadata, blanking artist, album and year when it is null,
     * then shows dialog 2. Unlike the inline listener in onPrepareDialog, it calls removeDialog
     * and showDialog directly rather than through handler.
     */
    static final class ShowTrackInfoListener implements TrackInfoListener {

    	private final Audio178015 owner;
    	private final AudioItem item;

    	ShowTrackInfoListener(final Audio178015 owner, final AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfo(final TrackMetadata metadata) {
    		owner.removeDialog(3);
    		owner.infoTask = null;
    		owner.trackInfoTitle = item.title;
    		if (metadata != null) {
    			owner.trackInfoArtist = metadata.artist;
    			owner.trackInfoAlbum = metadata.album;
    			owner.trackInfoYear = metadata.year;
    		}
    		else owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		owner.trackInfoScrollY = 0;
    		owner.showingTrackInfo = true;
    		owner.pendingItem = null;
    		owner.showDialog(2);
    		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    	}
    }

    /**
     * Passes stream metadata on to showTrackInfo, and records a URL as bad when progress reports
     * either of the two error codes it checks.
     */
    static final class ShowTrackInfoLoadListener implements StreamInfoTask.ResultListener {

    	private final Audio178015 owner;
    	private final AudioItem item;

    	ShowTrackInfoLoadListener(final Audio178015 owner, final AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onResult(final StreamMetadata metadata) {
    		owner.showTrackInfo(item, metadata);
    	}

    	@Override
    	public final void onProgress(final String url, final int errorType) {
    		if ((errorType == -3) || (errorType == -1)) {
    			owner.lastBadUrl = url;
    		}
    	}
    }

    /**
     * Removes the progress dialog and shows unable_to_get_track_info as a long Toast.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {

    	private final Audio178015 owner;

    	UnableToGetTrackInfoRunnable(final Audio178015 owner) {
    		this.owner = owner;
    	}

    	@Override
    	public final void run() {
    		owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
