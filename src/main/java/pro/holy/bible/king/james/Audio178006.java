/*
 * Runs the screen for one audio playlist. It lists the tracks in a RecyclerView, drives play,
 * pause, seek, previous, next, shuffle and repeat through a bound AudioService, and manages
 * downloads and cache state through a bound AudioCacheService. The playlist is either built
 * straight from string-array resources or loaded, expanded and saved by
 * Audio178006_PlaylistManager, which hands the result back through its current-playlist accessors
 * plus a local broadcast. Both services are bound and three local broadcast receivers are
 * registered in onStart, then undone in onStop, so player updates reach the UI only while the
 * activity is started. Shuffle and repeat modes persist in shared preferences and are pushed to
 * both the activity's playlist and the service's playlist, while row context menus chain
 * permission prompts through request codes.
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
 * Acts as its own click, row-click and row context-menu listener, so the adapter built in
 * updateTrackList and every control button route back into onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio178006
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
     * ads are enabled.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    /**
     * Last primary color passed to applyColors other than -1, painted onto the controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. refreshPlaybackUi and the receivers compare it with the
     * no_track string to decide whether a title may be replaced, and it is saved and restored
     * across recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in audioConnection and cleared only in onDestroy; most playback paths
     * do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * The three receivers below are registered in onStart and unregistered and nulled in onStop;
     * the null checks in onStart keep each one registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the text shown by the track info dialog (id 2); showTrackInfo fills them
     * and they survive recreation under the TrackInfo* keys of the saved bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; saved as GettingTrackInfo and
     * cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, held so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata query returned nothing; onPrepareDialog does not
     * query that URL again. Saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources describe a playlist that the manager service must load or
     * expand; it decides saving in onStop and ad resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate and after any autoplay; while true, the next connection or track list
     * update starts track 0.
     */
    private boolean awaitingPlaylistExpand;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed; see updateRefreshSpin.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; saved across recreation, and on the next playlist load it
     * forces a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it may be replaced by the service's own object on connect or
     * by the manager's playlist after a load or expand.
     */
    private Playlist playlist;
    private CacheRequest cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to DisplayNames.getName for the fallback share text.
     */
    int currentTrackIndex = -1;
    /**
     * A ringtone request (type 1, 2 or 3) and its row waiting on a permission or settings screen;
     * -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor when a color is passed in or a toolbar theme supplies one;
     * otherwise this starting value stays.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the audio connection; serviceBinding marks a bind that was requested
     * and not yet undone by onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Client feature switches
    private boolean ringtoneAllowed = false;
    /**
     * With the values assigned here, onCreateItemContextMenu adds no ringtone, notification or
     * alarm entries and the matching context cases skip their action, while share entries stay
     * enabled.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    private boolean titleVisible = false;
    /**
     * Created with the activity; showTrackInfo and onPrepareDialog post their dialog work through
     * it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when none; consumed once by
     * updateTrackList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Called once the AudioService bind completes. It takes the service from the binder,
     * reconciles the service's playlist with this activity's, and then performs any autoplay that
     * was waiting for the connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {
            // Later steps still null-check audioService, so a binder whose serviceRef yields null
            // leaves the controls in their idle no-track state.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service is already doing.
            refreshPlaybackUi();

            // Paused playback of this playlist should show a steady time label, so any blinking
            // left over from an earlier idle state is stopped.
            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.stop();
                }
            }

            // Keep the service playlist in sync with this activity's playlist
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks simply receives this playlist, set to start index 0
                // with autoplay off, so nothing begins playing just because the activity
                // connected.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity switches to
                    // the service's own object so both see the same current index and state, and
                    // the adapter is pointed at it; a different playlist is left untouched in the
                    // service.
                    boolean isSame = playlist.isSamePlaylist(servicePlaylist);

                    if (isSame) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A non-negative autoPlayTrack is played once and reset to -1 so a later reconnect
                // does not replay it; otherwise a pending expand request starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    awaitingPlaylistExpand = false;
                } else {
                    if (awaitingPlaylistExpand) {
                        playTrack(0);
                        awaitingPlaylistExpand = false;
                    }
                }
            }

            // The icons follow the modes persisted in preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects the shared cache file, merges this
     * activity's own cache file into it and then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switchTo comes first so the per-activity data is merged into the shared cache
            // selected here, and both calls are made before the sync task starts reading entries.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio178006_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio178006.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed-time label
     * blinks; titleVisible holds the visibility the next tick applies.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and time label, then posts itself again only if playback continues, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 is treated as unknown: the bar receives it as is and the
                    // label falls back to 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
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
     * Lowercases the fixed word and appends a suffix, giving audio_event; callers compute it next
     * to each analytics event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Plays the row at position: records it as the playlist's current index, hands the whole
     * playlist to the service and sends a play command carrying the index. Nothing is sent unless
     * the adapter has an item at that position and the service is connected, although the current
     * index is updated either way.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Sending the command with startService makes the service a started service, which is
            // not stopped when onStop unbinds, so playback can continue after the activity leaves
            // the screen.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
            startService(intent);

            // Reset the track title so we update it when we get the broadcast
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and the controls are refreshed
            // from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Sets the value into the text box that shows the track title
     */
    private void setTrackTitle(String value) {
        // statusText is updated even when the view is not found, so the text still reaches
        // onSaveInstanceState and the later comparisons against no_track.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /** Updates the UI from the service's current values */
    private void refreshPlaybackUi() {
        // Re-found on every call because onStop drops the cached reference; without a seek bar in
        // the layout nothing below runs.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service busy with another playlist, the controls show an idle
            // state: disabled bar, zeroed times, the no_track title with a blinking time label,
            // and a redrawn list.
            if (audioService == null || !isPlayingOurPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }
            // Without a loaded track only the bar is reset; the title and times keep their
            // previous values.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached, no text exists yet or the
                // no_track placeholder is showing, so a title set by a now-playing broadcast or an
                // error message is not overwritten on every refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String positionString;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    positionString = TimeFormat.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    positionString = "0:00";
                }
                setCurrentTime(positionString);

                // A duration of -1 is shown as 0:00.
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                // Restarts the once-a-second progressUpdater loop when playback is already
                // running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every refresh and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act: they seek the service when it plays this playlist and
                    // always move the time label with the thumb, while setProgress calls from
                    // progressUpdater arrive with fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up on first use and keeps it; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /** Adjusts the control UI colors to match the user selection */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        // -1 as primary color keeps the current controls background; the accent goes on to
        // applyThemeColor, where -1 triggers a theme lookup.
        if (primaryColor != -1) {
            controlsBackgroundColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * Sets accentColor and secondaryColor, then tints the controls: play, pause, previous, next,
     * the title and both time labels take the accent, the shuffle and repeat indicators the
     * secondary color. Passing -1 takes the primary text color of the toolbar theme when one is
     * defined; if none is, accentColor keeps its previous value.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // No color set: derive one from the toolbar theme, if there is one
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                color = ThemeUtils.getPrimaryTextColor(toolbarContext);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The secondary color starts equal to the accent and is replaced by the toolbar theme's
        // secondary text color derived from the accent when that theme exists.
        secondaryColor = accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarContext, accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The secondary tint is the idle look; updateShuffleIcon and updateRepeatIcon switch an
        // active mode to the accent.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(accentColor);
        }
    }

    /**
     * Starts only once the time label has been looked up, so before the first setCurrentTime call
     * nothing blinks; the label is forced visible as blinking starts.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings for toasts; any other value
     * throws IllegalArgumentException, and setAsSound's callers pass only these three types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Hands the track at trackIndex, the playlist folder and the sound type to SetRingtoneService
     * after a chain of checks that each end in a long toast when they fail: external storage must
     * be mounted, a playlist and an item at a valid index must exist, live streams are refused,
     * and a ringtone is refused without telephony.
     */
    private void setAsSound(final int trackIndex, final int type) {
        String extStoreState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStoreState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses a single Toast, so quick repeated mode changes replace the text rather than queueing
     * several toasts; null or empty text shows nothing.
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback counts only when the service plays this activity's playlist, so another
        // screen's playback leaves the play button showing; afterwards exactly one of play and
        // pause is visible.
        isPlaying = (isPlaying && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from the last stream URL that returned no metadata.
     * Example: with lastBadHtml equal to u1, passing u1 gives false, u2 gives true and null gives
     * false.
     */
    private boolean isNewTrackInfo(String badHtml) {
        return (badHtml != null && !badHtml.equals(lastBadHtml));
    }

    /**
     * Remembers the request in the pending fields, then acts at once when WRITE_EXTERNAL_STORAGE
     * is granted or asks for it. The ringtone type (1, 2 or 3) doubles as the permission request
     * code, so onRequestPermissionsResult can tell which sound to set; the pending fields are
     * cleared whenever the flow ends.
     */
    private void requestSetRingtone(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, a yes/no dialog explains the request
            // first, and only the positive button goes on to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // default falls into the negative case, so any button other than
                                // yes abandons the request.
                                switch (which) {
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRingtoneType still equals ringtoneType here and
                                    // serves as the request code.
                                    ActivityCompat.requestPermissions(Audio178006.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
            // Type codes follow the context menu group ids: 1 ringtone, 2 notification sound, 3
            // alarm sound.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared right away because no callback is pending on this path.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks through a yes/no dialog to open the system screen where this app can be allowed to
     * modify system settings. The request stays in the pending fields; yes starts that screen with
     * request code 50, and onActivityResult resumes with requestSetRingtone if the grant is then
     * present.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this app's package so the settings screen opens
                            // on its own entry.
                            intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API level M the grant is assumed; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /** True unless the device reports that it has no phone radio */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as having telephony, so only an explicit
        // PHONE_TYPE_NONE, as on a tablet without a phone radio, hides and refuses the ringtone
        // option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Returns the "listening to" text for the given item, with artist, album and year when known */
    private String getTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String label = title;
                // Example: title Song with artist Band and album Live gives Song (Band, Live);
                // with only album Live it gives Song (Live); with none of the three it is just
                // Song.
                if (hasArtist || hasAlbum || hasYear) {
                    String artistAlbumYearText = title + " (";
                    if (hasArtist) {
                        artistAlbumYearText += artist;
                        if (hasAlbum) {
                            artistAlbumYearText += ", " + album;
                        }
                        if (hasYear) {
                            artistAlbumYearText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistAlbumYearText += album;
                        if (hasYear) {
                            artistAlbumYearText += ", " + year;
                        }
                    } else if (hasYear) {
                        artistAlbumYearText += year;
                    }
                    label = artistAlbumYearText + ")";
                }

                // Shareable items append their uri after a space, so the shared text reads Song
                // (Band, Live) followed by the uri.
                if (item.isShareable()) {
                    result = (label.length() > 0 ? label + " " : label) + item.uri;
                } else {
                    result = label;
                }
            } else {
                // Without a title the uri alone is used; with neither, the result stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * One listener serves both buttons, and the callers switch on which to tell BUTTON_POSITIVE
     * from BUTTON_NEGATIVE; back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Result end of a track-info fetch: it clears the running task and pending item, then on the
     * handler closes progress dialog 3, fills the trackInfo* fields and opens dialog 2, whose
     * content onPrepareDialog builds from those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata stream) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Null or the shared empty metadata means no stream details: only the item
                    // title is shown and the stream section stays empty, which hides it in the
                    // dialog.
                    if (stream == null || stream == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Stream metadata puts the current song under the item title after a blank
                        // line and builds a stream section of online status, current and unique
                        // listeners, peak, maximum and bitrate, one per line with no separator
                        // after the bitrate.
                        String NL = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (stream.getSongTitle().length() > 0) {
                            trackInfoTitle += NL + NL + stream.getSongTitle();
                        }

                        String onlineStatus = getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL;
                        String listenersCurrent = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(stream.currentListeners), Integer.valueOf(stream.uniqueListeners)) + NL;
                        String listenersPeak = getString(R.string.metadata_peak_listeners, Integer.valueOf(stream.peakListeners)) + NL;
                        String listenersMax = getString(R.string.metadata_max_listeners, Integer.valueOf(stream.maxListeners)) + NL;
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(stream.bitrate));

                        trackInfoShoutcast = onlineStatus + listenersCurrent + listenersPeak + listenersMax + bitrate;
                    }
                    // Artist, album and year are blanked on this path, so those sections of the
                    // dialog are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; onSaveInstanceState captures a
                    // later offset while it is showing.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // After a failed stream lookup the callback has already set lastBadHtml to
                    // this uri, so that case is logged as invalid.
                    Analytics.logEvent(getActivityType(), "Show Track Info",
                            isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds the long-press menu for a row. The row position becomes each entry's item id and the
     * action its group id (6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share), which onContextItemSelected reads back; an invalid position or missing playlist
     * leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; a null item gets the
                // generic header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony, matching the refusal in setAsSound.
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
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Called when an item in the list is chosen by the user, passing on the play event to the service
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getString(R.string.Audio178006_activity_title);
        Analytics.logEvent(getActivityType(), "Play", "Audio178006");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio178006_activity_title);
    }

    /**
     * SHUFFLE tints the indicator with the accent and keeps whatever drawable is set; SEQUENTIAL
     * and any other mode restore the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen launched by requestWriteSettings. With the
        // grant now present and a request still pending, the flow resumes at the storage
        // permission step; without the grant the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(pendingRingtoneType, pendingTrackIndex);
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
     * Routes the player buttons: play, pause and stop go to the service as startService commands,
     * previous and next either command the service or only move the activity's own current index,
     * and the two indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service first, then asks it to
                    // play the playlist's current index, or 0 without a playlist, with player type
                    // 0 as in onStart.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio178006_activity_title);
                    Analytics.logEvent(getActivityType(), "Play", "Audio178006");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it changes tracks itself; otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, with a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; two taps from OFF leave
                // ALL_TRACKS with the repeating_all_songs toast.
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

                default:
                    break;
                }
            }
        }
    }

    /**
     * The row position arrives as the item id and the action as the group id. Every handled case
     * that reaches a break still ends in the final return true; only an id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
            // Track info: remembers the item and opens progress dialog 3; onPrepareDialog for that
            // id starts the metadata fetch.
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Share sends a plain-text ACTION_SEND with getTrackLabel's text, or with a display
            // name for currentTrackIndex when that text is empty; failures only toast.
            case 4: {
                if (shareAllowed) {
                    Intent intentShare = null;
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(position);
                        if (selectedAudioItem != null) {
                            String text = getTrackLabel(selectedAudioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, DisplayNames.getName(this, currentTrackIndex));
                            }

                            intentShare = new Intent(Intent.ACTION_SEND);
                            intentShare.setType("text/plain");
                            intentShare.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intentShare != null) {
                        startActivity(intentShare);
                        return true;
                    }
                }
                break;
            }

            // Ringtone, notification and alarm share one pattern: the write-settings grant is
            // checked first, and the storage permission step follows in requestSetRingtone,
            // possibly after the settings screen returns.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;

            case 11: {
                // Download the track and play it once cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable, non-live items are downloaded; any other row ends in the
                    // final return true with no action.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // intents that differ only in extras would otherwise match an earlier
                        // PendingIntent, so distinct codes keep each request's extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title when present, and a PendingIntent
                        // that reloads the playlist from its JSON file.
                        Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio178006_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio178006_PlaylistManager.createLoadIntent(this, "Audio178006_playlist.json");
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service downloads directly with autoplay; otherwise the
                        // same request goes to the service as a DOWNLOAD intent carrying the
                        // autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getString(R.string.Audio178006_activity_title);
                        Analytics.logEvent(getActivityType(), "Play", "Audio178006");
                        return true;
                    }
                }
                break;
            }

            // Download only, without autoplay, for cacheable non-live items.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row, exactly like a row click.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getString(R.string.Audio178006_activity_title);
                Analytics.logEvent(getActivityType(), "Play", "Audio178006");
                return true;

            // Pause (16) and stop (17) act only when the service holds this playlist and the row
            // is its current track; otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Restart: for the current track of this playlist the service seeks to 0; for any row
            // the saved progress in the cache is reset to 0, and the list is redrawn when either
            // happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdateList = false;

                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needUpdateList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needUpdateList = true;
                        }
                    }
                    if (needUpdateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the row's cached file, through the bound cache service or a DELETE intent
            // when unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires the player controls and list, restores dialog and title state from a saved bundle,
     * then obtains the playlist: a load through the manager service when the resources describe an
     * expandable list, a direct build from resources otherwise, or nothing when the manager is
     * already busy and will broadcast its result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio178006_activity_title);

        // The controls layout is inflated into the stub; setInflatedId(View.NO_ID) keeps whatever
        // id that layout itself declares.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Set up before state restore and playlist building, because updateTrackList on the
        // direct-build path needs recyclerView and layoutManager.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isShowingTrackInfo;
        // Reads back what onSaveInstanceState wrote; the keys must match those there.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved in-flight info request counts as showing track info, which changes the
            // playlist max age below.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Writing the restored text back through setTrackTitle fills the title view of the new
            // layout.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        awaitingPlaylistExpand = false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is started.
        if (!Audio178006_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178006_track_types, R.array.Audio178006_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 3600 * 1000 is 86,400,000 ms, well inside int range, so the int product
                // widens to long without overflow; while track info is showing the max age is 0
                // instead.
                long checkFromSource = 24 * 3600 * 1000; // reload the playlist once a day
                if (showingTrackInfo || isShowingTrackInfo) {
                    checkFromSource = 0;
                }

                // The LOAD request names the JSON file and the max age; the answer comes back as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
                final Intent serviceIntent = new Intent("pro.holy.bible.king.james.Audio178006.PlaylistManager.action.LOAD", null, this, Audio178006_PlaylistManager.class);
                serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178006_playlist.json");
                serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", checkFromSource);
                startService(serviceIntent);
            } else {
                // A non-expandable list is built at once from the four string-array resources
                // under a fixed key, with the persisted shuffle and repeat modes and this class as
                // owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio178006/playlist_513723_552196_178006";
                expander = expander.fromResources(this, R.array.Audio178006_track_files, R.array.Audio178006_track_titles, R.array.Audio178006_track_descriptions, R.array.Audio178006_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                updateTrackList();
            }
        } else {
            // After recreation these flags came from the bundle; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178006_track_types, R.array.Audio178006_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Requests the refresh spinner so it shows while the running expand finishes.
            if (Audio178006_PlaylistManager.isExpanding(this)) {
                updateRefreshSpin();
            }
        }

        // Set up the volume control to modify the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor derive the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while
     * fetching; both get their content in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface arg0, int arg1) {
                            // Closing either way clears showingTrackInfo, so the dialog is not
                            // brought back on the next recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    });

            dialog = builder.create();
            break;

        case 3:
            // Progress dialog that cancels the fetching of track metadata
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling cancels the running fetch and removes the dialog so the next request
            // builds a fresh one; without a running task the cancel changes nothing here.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon when shareVisible is set and removed
     * otherwise. The refresh item exists only when needRefreshAction is true, and a spinner
     * requested before the menu existed is started now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                updateRefreshSpin();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass completes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items marked handled return true at once; the rest go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first so updateTrackList can restore it when the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getString(R.string.Audio178006_activity_title);

            Analytics.logEvent(getActivityType(), "Refresh", "Audio178006");
            Analytics.logEvent(getActivityType(), "Refresh", null);
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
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

        // Prefers the service's now-playing text plus the current item's uri when shareable;
        // without a service track it uses the activity's current item via getTrackLabel, and as a
        // last resort a display name for currentTrackIndex.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String statusText = audioService.getNowPlayingText();
                if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, statusText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (text.length() > 0) text += " ";
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getTrackLabel(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, DisplayNames.getName(this, currentTrackIndex));
            }

            Intent intentShare = new Intent(Intent.ACTION_SEND);
            intentShare.setType("text/plain");
            intentShare.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intentShare);
            handled = true;
            break;

        // The shuffle entries leave handled false, so after the mode changes the item also reaches
        // the superclass.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        } else {
            return true;
        }
    }

    /**
     * Modes live in a named preferences file shared across instances, unlike the list position,
     * which uses getPreferences and so a file tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf throws for an unknown name instead of
     * returning null, so the fallback chain below applies only if getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the activity's playlist, redraws the icon, persists it
     * with commit, then toasts when text is given; the menu entries pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /** Updates the repeat mode UI */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and unknown modes use the plain repeat drawable with the secondary tint; ONE_TRACK
        // switches to the repeat-one drawable and ALL_TRACKS keeps the plain one, both tinted with
        // the accent, whose filter replaces the colorPrimary filter set just before it.
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Saves the list scroll position and player state each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2 copies the trackInfo* fields into the view, hiding heading, divider and text of
     * each empty field; for dialog 3 starts the fetch that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // ARTIST
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // ALBUM
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // YEAR
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // SHOUTCAST
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // DESCRIPTION
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted because the new text is not laid out yet, and ScrollView clamps
                        // scrollTo to the current content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 needs pendingTrackItem; without it the dialog is removed on a later handler
            // turn and an error event is logged.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live items query stream metadata from their URL, unless that URL is the last one
                // that returned none, in which case the dialog shows the title alone.
                if (audioItem.type.isLive()) {
                    String url = audioItem.uri;
                    if (isNewTrackInfo(url)) {
                        final String badUrl = url;
                        pendingTrackItem = audioItem;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(StreamMetadata stream) {
                                if (stream == null) {
                                    // No stream metadata: remember the URL so we don't query it again
                                    lastBadHtml = badUrl;
                                }

                                showTrackInfo(audioItem, stream);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        // Kept in trackInfoTask so the progress dialog's cancel or onDestroy can
                        // cancel it.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackMetadata stream) {
                            // Track metadata is passed on to Audio178006TrackInfoListener along
                            // with the item.
                            new Audio178006TrackInfoListener(Audio178006.this, audioItem).onTrackInfo(stream);
                        }
                    };
                    // Bundled asset files are opened through the asset manager, with the playlist
                    // folder prefixed when one is set. Any other URL is read through TrackInfoTask.
                    if (audioItem.isAsset()) {
                        TrackInfoTask assetTask = new TrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + audioItem.uri;
                            }
                            // openFd throws IOException for an asset it cannot open, handled below
                            // by showing the title-only dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // The task and pending item are dropped and the info dialog still
                            // opens with the title only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoTask urlTask = new TrackInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent(getActivityType(), "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted modes each time the menu is shown:
     * SEQUENTIAL maps to shuffle_mode_off and any other mode to shuffle_mode_on, while repeat
     * defaults to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestSetRingtone and mean ringtone, notification and
     * alarm; a grant runs setAsSound with the remembered row, and a denial or empty result does
     * nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared for every result, including codes handled by the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads resume on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * retainingInstance is raised here during a configuration change and lowered again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything written here is read back in onCreate under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // An in-flight info request is stored so the recreated activity treats track info as
        // showing.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
     * Binds the audio and cache services and registers the three local receivers, mirroring
     * onStop, then refreshes the controls from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is pending, including a bind already
        // started by playTrack.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Every start rebinds the cache service, whose connection runs a fresh cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when absent, so a repeated onStart without onStop
        // registers no duplicates.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio178006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService keeps the reference from the last connection until onDestroy, so this
        // refresh can use it before the new bind completes.
        refreshPlaybackUi();
    }

    /**
     * Tears down what onStart set up, first saving an expandable playlist unless the manager is
     * already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio178006_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the sync loop, which checks isCancelled before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Dropping these cached views makes the next refresh look them up in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resources: a playlist built
     * with only key, modes and owner is set as the manager's current one, and the EXPAND intent
     * names the four resource arrays and the JSON file and asks for a save afterwards.
     * PLAYLIST_EXPANDED or an expand error stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("pro.holy.bible.king.james.Audio178006.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178006_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio178006/playlist_513723_552196_178006";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio178006_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178006_track_files);
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178006_track_titles);
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178006_track_descriptions);
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178006_track_types);
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178006_playlist.json");
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        updateRefreshSpin();
    }

    /**
     * Shows playlist in the list, creating the adapter on first use, restores the saved scroll
     * position and then runs any pending autoplay.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178006));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is written by saveListPosition in onPause and before a refresh.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs here only with a connected service; otherwise onServiceConnected handles
        // autoPlayTrack.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another playlist,
                // so a launch extra never interrupts playback already running; with the service
                // playing this playlist and autoPlayTrack 3, nothing plays and autoPlayTrack
                // becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!awaitingPlaylistExpand) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            awaitingPlaylistExpand = false;
        }
    }

    /**
     * The manager reads the playlist from its current-playlist slot, so it is set there before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("pro.holy.bible.king.james.Audio178006.PlaylistManager.action.SAVE", null, this, Audio178006_PlaylistManager.class);
        serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178006_playlist.json");

        Audio178006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
     * state and current track, in this activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Copies the service's current track position into the given playlist and hands it to the service */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the right track after a reload. When the service playlist no longer
        // matches but is the same playlist as newPlaylist, its current item is located in
        // newPlaylist; the service's player state is copied whenever it has a playlist, and
        // newPlaylist is handed over unless the early return fires.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers set playlist to newPlaylist just before, so this compares the
                // service copy with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist in the service is left alone and newPlaylist is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 2 but newPlaylist's item 2 differs from the
                    // playing item; indexOf finds it at 4, so newPlaylist moves to 4. If neither
                    // lookup finds it, -1 goes to isValidIndex.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Checks to see whether the service is playing (or paused on) our playlist */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets the mode on the activity's playlist, reshuffling on SHUFFLE, then on the service's
     * playlist, redraws the icon, persists PLAYLIST_MODE and toasts when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when hasSameOrder says its order differs from
                // the activity's playlist; without an activity playlist it is always shuffled.
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Same pattern as getRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Expands the refresh item's action view when the item exists; before the menu is built it
     * only sets refreshSpinning, which onCreateOptionsMenu checks to start the spinner later.
     */
    private void updateRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built later does not start the spinner.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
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
     * Receives the manager service's results: a loaded or expanded playlist replaces the
     * activity's, a missing saved playlist triggers an expand, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the new playlist is pushed to the service
                // only when a service exists and holds no playlist or the same one as the old
                // activity playlist, so this push does not swap out another screen's playback; it
                // also guarantees audioService is non-null where the flag is used.
                boolean newPlaylistCopied = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    newPlaylistCopied = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager delivers the playlist through getCurrentPlaylist, and the persisted
                // modes override those it carries.
                Playlist currentPlaylist = Audio178006_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back through the manager at once.
                    savePlaylist();
                    if (newPlaylistCopied) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so it is rebuilt from resources through an expand.
                expandPlaylist();
            } else if ("pro.holy.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, except nothing is saved here, since the expand
                // request already asked for a save, and the spinner stops even when no playlist
                // was delivered.
                boolean newPlaylistCopied = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    newPlaylistCopied = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio178006_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (newPlaylistCopied) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("pro.holy.bible.king.james.Audio178006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("pro.holy.bible.king.james.Audio178006.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner; save
                    // and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts: state changes set title, buttons, blinking and seek bar, position
     * changes move the bar, text changes set the title, and errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen only reflects its own
            // playback.
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateString = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                // Preparing shows the pause button early, with the time blinking at 0:00 until
                // Playing arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Stopped re-finds the seek bar if onStop dropped it, zeroes progress, shows play
                // and blinks the time; a real title is blanked while the no_track placeholder
                // stays.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Playing refreshes the whole UI, which also restarts the progress poll.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    break;

                // Paused shows play and stops blinking so the paused time stays steady.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.stop();
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the list so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the bar only when a seek bar is cached; a missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder.
                if (text != null && text.length() != 0) {
                    // When stopped, clear the title unless it's already showing 'no track'
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache state of the playlist's items in line with the files and the player */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
         * both services through it from the worker thread.
         */
        Audio178006 activity;

        /**
         * Walks every playlist item, repairing cache entries and playback marks, and checks
         * isCancelled before each item. It returns Boolean.TRUE when any entry changed, so
         * onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Wi-Fi state is read once per run; queued downloads start only on Wi-Fi.
                boolean onWifi = NetworkUtils.isWifiConnected();

                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as current.
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentUrl = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry marked downloaded whose file path is empty or whose
                                // file is gone loses the downloaded mark.
                                if (cacheItem.downloaded) {
                                    boolean downloaded = (activity.audioCacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(url)).exists());
                                    if (!downloaded) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = (activity.audioCacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(url)).exists());
                                    if (downloaded) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when on Wi-Fi, but only for
                                // cacheable, non-live items.
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                    && (!isSame || !isCurrentUrl)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused, whether or not it had a cache entry.
                            if (isSame && isCurrentUrl) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run and playback marks are left
                    // as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean downloaded = (activity.audioCacheService != null
                                            && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(url)).exists());
                                    if (!downloaded) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = (activity.audioCacheService != null
                                        && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(url)).exists());
                                    if (downloaded) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return (changed == true ? Boolean.TRUE : Boolean.FALSE);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a run that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object value) {
            final Boolean changed = (Boolean)value;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
