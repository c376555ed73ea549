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
 * One instance is its own click listener for the control bar buttons, its own row click listener
 * and its own row context menu listener, so all three kinds of input end up in methods of this
 * class and share its fields.
 */
public class Audio178005 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity asks the same helper; shouldShowAds passes it
     * this activity and the key "none".
     */
    private static AndromoActivity.AdHelper adChecker = new AndromoActivity.AdHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheUpdateTask cacheTask;
    private CacheRequest pendingCacheTask;
    /**
     * The playlist drawn in the list. onServiceConnected can swap it for the service's own object
     * when both are the same playlist, and PlaylistManagerReceiver swaps it for the manager's
     * loaded one. On the expandable path it stays null until a load or expand result arrives,
     * which is why most methods check it.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog should be on screen. It is saved in the instance state,
     * cleared by the dialog's OK button or cancel, and onPrepareDialog fills the dialog only while
     * it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and its comparison with the no_track string decides whether later updates
     * may overwrite or blank the title.
     */
    private String statusText;
    /**
     * Flipped on every blinker tick; the tick shows the current time label when it is true and
     * hides it when it is false.
     */
    private boolean blinkVisible = false;
    /**
     * Set false in onCreate. When true, the first track is played once the service is bound and
     * the playlist is ready, in onServiceConnected or refreshList, and the flag is then cleared.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that a refresh animation was asked for while no refresh menu item existed yet;
     * onCreateOptionsMenu starts the animation when it sees it. Saved in the instance state so a
     * rotation during expansion keeps the animation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item. It is set true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. It chooses between
     * the manager load path and the direct resource build in onCreate, and makes onStop save the
     * playlist and onRestart resume ads.
     */
    private boolean playlistExpandable;
    /**
     * These four flags gate both the context menu entries and the matching branches in
     * onContextItemSelected. With the initial values here only the share entry and its handler are
     * active.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Created with the activity, so it posts to the thread that built the activity; track info
     * callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. A non-null value does
     * not by itself mean the service is playing this activity's playlist; isPlayingThisPlaylist
     * checks that.
     */
    private AudioService audioService;
    /**
     * serviceBinding is true from the bindService call until onStop, serviceBound from the
     * connection until onStop or a disconnect. onStart binds only when both are false, so a bind
     * already in flight is not repeated.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start; -1 means
     * none. It is consumed by the first onServiceConnected or refreshList that can play it.
     */
    private int autoPlayTrack = -1;
    /**
     * pendingTrackIndex and pendingPermissionRequest carry a ringtone request (1 ringtone, 2
     * notification, 3 alarm) across the confirmation dialogs, the system settings screen and the
     * runtime permission result. -1 means nothing pending, and every exit of the flow sets both
     * back to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingPermissionRequest = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused for every showToast call; it is created on the first non-empty message.
     */
    private Toast toast = null;

    /**
     * Ignores null and empty messages. Otherwise it sets the new text on the shared toast and
     * shows it, so successive messages reuse one toast instance.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. The buttons are looked up once and cached
     * in fields, so later calls skip findViewById.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // A playing service counts only when it holds this activity's playlist. For example, if
        // the service plays another screen's list, this screen still shows its play button.
        playing = playing && isPlayingThisPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    int lastTrackIndex = -1;

    /**
     * Both colors start at the same value and are overwritten by applyThemeColors. primaryColor
     * tints active controls and secondaryColor tints inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background of the control bar, set by applyColors whenever the accent color is not -1.
     */
    private int musicControlsColor;

    /**
     * Passing -1 asks for the toolbar theme's primary text color. If the activity has no toolbar
     * theme attribute (resource id 0), primaryColor keeps its previous value.
     */
    private void applyThemeColors(int toolbarColor) {

        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        // The secondary color starts equal to the primary one, so without a toolbar theme the
        // indicators are tinted like the other controls.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The themed context and primaryColor are passed to ThemeUtils.getSecondaryTextColor,
            // which gives the dimmer tint used for inactive indicators.
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous and next icons and the title and time labels get the primary tint,
        // the shuffle and repeat indicators the secondary one. updateShuffleIndicator and
        // updateRepeatIndicator later retint the indicators according to the current modes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Both getters read the persisted modes from preferences, so the indicators show what is
     * stored rather than what a playlist object holds.
     */
    void updateIndicators() {

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * OFF and ALL_TRACKS use the same repeat icon and differ only by tint, secondary for off and
     * primary for all. ONE_TRACK switches to the repeat-one icon with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {

        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (repeat) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon with the secondary tint. SHUFFLE only changes the tint to
     * primary and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode in this order: local playlist, service playlist, indicator, stored
     * preference, and then the optional toast. Every switch to SHUFFLE reshuffles the local
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        // The service's playlist may be a different object from the local one. It is reshuffled
        // only when hasSameOrder says its order differs from the local list; otherwise its order
        // already agrees with the list shown on screen.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;
                if (playlist != null) {
                    sameList = servicePlaylist.hasSameOrder(playlist);
                }
                if (!sameList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // The mode is stored under "PLAYLIST_MODE" as the enum constant's name and read back with
        // valueOf in getShuffleMode, so renaming a ShuffleMode constant would make old stored
        // values throw IllegalArgumentException there.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                String value;
                value = mode.name();
                prefsEditor.putString("PLAYLIST_MODE", value);
                // commit writes synchronously on the calling thread and returns once the value is
                // on disk.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service through setRepeatMode, on the local playlist field and on the
     * indicator, then stores the constant's name under "REPEAT_MODE" for getRepeatMode to read
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                String value;
                value = mode.name();
                prefsEditor.putString("REPEAT_MODE", value);
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio178005_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyColors(int accentColor, int darkColor) {
        if (accentColor != -1) {
            musicControlsColor = accentColor;
            LinearLayout musicControlsBox = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBox != null) {
                musicControlsBox.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(darkColor);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio178005_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio178005");
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the local playlist to the service, resets its startIndex and starts it at the
        // playlist's current index, or at 0 when there is no playlist. Nothing happens before the
        // service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // The intent uses the service's own action string and class, so startService
                // delivers it to the running AudioService instance.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getString(R.string.Audio178005_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio178005");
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
            if (isPlayingThisPlaylist()) {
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
            // Same split as previous; the local branch advances with AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist()) {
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
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track info entry is added only when the row has an item; otherwise the
                // header falls back to a generic title.
                menu.setHeaderTitle(item.title);
                final int detailsGroupId = 6;
                menu.add(detailsGroupId, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry also needs a phone radio, the same test setAsRingtone makes
                // before setting a ringtone.
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * First step for devices where this app cannot yet change system settings. The pending request
     * is stored, then a confirmation dialog either opens the system write settings screen for this
     * package or clears the pending values.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        // Request code 50 ties this launch to the matching case in
                        // onActivityResult, which continues with the storage permission step.
                        startActivityForResult(intent, 50);

                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument; dismissing
     * the dialog without a button runs cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) the write settings permission is granted at install,
     * so true is returned; from API 23 Settings.System.canWrite gives the live answer.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step: needs WRITE_EXTERNAL_STORAGE. When it is missing, the system request uses the
     * request kind (1, 2 or 3) as its request code so onRequestPermissionsResult can map it back,
     * with a rationale dialog first when the platform asks for one. When it is already granted,
     * the ringtone is set at once.
     */
    private void requestStoragePermission(final int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio178005.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; other codes do
            // nothing, and the pending values are cleared in every case.
            switch (permissionRequest) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not live, and a ringtone target has a phone radio. Each failure shows its
     * own long toast; on success the item, its folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone radio.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display strings; alarm is tested before the switch.
     * Any other value throws IllegalArgumentException, and only those three types are passed in
     * this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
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
     * The menu item id carries the track index, and the group id selects the action. Groups 1 to 4
     * and 6 are added in onCreateItemContextMenu, and the remaining groups (11 to 19) are handled the
     * same way when present. An id of -1 carries no track and is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id != -1) {
            final int trackIndex = id;
            int itemGroupId = item.getGroupId();
            switch (itemGroupId) {
                case 1:
                    // Groups 1 to 3 recheck their allowed flag, then go write settings, storage
                    // permission, setAsRingtone; when write settings are already allowed the first
                    // step is skipped.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // getTrackDescription already wraps its text in the listening_to
                            // string, so the DisplayNames fallback is used only when that result
                            // is empty.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String description = getTrackDescription(audioItem);
                                String trackText;
                                if (description.length() != 0) {
                                    trackText = description;
                                } else {
                                    trackText = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
                                }

                                // Listening to [track]
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog id starts the lookup, so pendingTrackInfoItem must be set before
                // showDialog.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Download-then-play, only for cacheable items that are not live. The play request
                // becomes a PendingIntent so it can be sent later, either by the bound cache
                // service or by AudioCacheService through the autoplay extra.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                // Each PendingIntent gets a fresh code from RequestCodes.next.
                                // PendingIntents for the same component with equal intents and the
                                // same request code are matched, so distinct codes keep each
                                // request's own extras.
                                int playRequestCode = RequestCodes.next();
                                Playlist audioList = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                                if (audioList != null) {
                                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", audioList.id);
                                }
                                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178005_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                                }
                                // The nested PendingIntent carries a playlist load request for
                                // "Audio178005_playlist.json", so whoever sends the play intent
                                // can also ask the manager to reload this playlist.
                                Intent loadIntent = Audio178005_PlaylistManager.createLoadIntent(this, "Audio178005_playlist.json");
                                playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent intent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (intent != null) {
                                    // With the cache service bound, download is called directly.
                                    // Otherwise a DOWNLOAD action with AUTOPLAY true and the play
                                    // PendingIntent starts AudioCacheService on the application
                                    // context.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, intent);
                                    } else {
                                        Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", intent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getString(R.string.Audio178005_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio178005");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only: same item checks as group 11, with AUTOPLAY false on the fallback
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancel needs the bound cache service; unlike download and delete, there is no
                // intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getString(R.string.Audio178005_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio178005");
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; autoplay is turned off and startIndex reset before the intent is
                // sent.
                case 16:
                    //  Pause the item
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    //  Stop the item
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset: for the current track the service also seeks to 0. For any track the
                // cached progress for its uri is set to 0, and the list is redrawn when something
                // changed; a non-current track with no cache service is left as it is.
                case 18:
                    //  Reset the item
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the track's cached file, directly through the bound cache service or
                // through a DELETE action intent to AudioCacheService.
                case 19:
                    //  Delete the item from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when the service is bound and isSamePlaylist says it holds this activity's playlist.
     * The playback state is not checked, so a paused or stopped service on this list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Needs a bound cache service and a non-empty url, then checks that the file at the path the
     * cache service reports for that url exists on disk.
     */
    private boolean isCacheFilePresent(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio178005_activity_title);

        // The control bar is inflated from a ViewStub with the music_controls layout.
        // setInflatedId(View.NO_ID) keeps the inflated root's own id, and the stub is hidden if
        // inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several methods, so the audio_main layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restoringTrackInfo is true when the track info dialog was showing or a lookup was
        // pending when the state was saved; in that case the playlist load below uses no age
        // limit.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored status text is put back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Only a fresh launch reads AutoPlayTrack. After recreation savedInstanceState is not
        // null, so the requested track is not played a second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Three paths: the manager is idle and the playlist is expandable, so a LOAD is sent; the
        // manager is idle and the playlist is not expandable, so the playlist is built now; the
        // manager is already loading, so the activity waits for its broadcast.
        if (!Audio178005_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178005_track_types, R.array.Audio178005_track_files);
            if (playlistExpandable) {
                // The refresh menu item is kept for expandable playlists so the user can ask for a
                // new expansion.
                needRefreshAction = true;
                // one day, or no age limit while track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, in which case
                // PlaylistManagerReceiver starts an expansion.
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio178005.PlaylistManager.action.LOAD", null,
                        this, Audio178005_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178005_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Built from the four resource arrays under a fixed key, with the modes read from
                // preferences and this class's name as owner; refreshList then creates or updates
                // the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio178005/playlist_513723_552196_178005";
                Playlist.PlaylistExpander loader = expander.fromResources(this, R.array.Audio178005_track_files,
                        R.array.Audio178005_track_titles,
                        R.array.Audio178005_track_descriptions,
                        R.array.Audio178005_track_types);
                loader.loadMode = Playlist.LoadMode.AUTOMATIC;
                loader.shuffleMode = getShuffleMode();
                loader.repeatMode = getRepeatMode();
                loader.ownerClassName = getClass().getName();
                playlist = loader.build();
                refreshList();
            }
        } else {
            // Only a fresh create computes the flags here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178005_track_types,
                        R.array.Audio178005_track_files);
            }
            // If the manager is in the middle of expanding, the refresh animation is started
            // again, deferred until the menu exists if needed.
            if (Audio178005_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this activity is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track Info
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the open dialog's scroll view; onPrepareDialog
        // scrolls back to it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row under "listIndex", with -1 (no row fully visible) turned
     * into 0, plus the player state name and current track when a playlist exists. getPreferences
     * uses a file private to this activity class.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentTrack);
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through
     * Audio178005_PlaylistManager.setLoadedPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("pro.holy.bible.king.james.Audio178005.PlaylistManager.action.SAVE", null, this, Audio178005_PlaylistManager.class);
        saveIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178005_playlist.json");
        Audio178005_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private int rotation = -1;

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The START action and player
        // type 0 are set on the binding intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("pro.holy.bible.king.james.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound becomes true only in onServiceConnected, and onStop clears it after
        // unbinding.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they get only broadcasts sent
        // inside this process. Each field is null while its receiver is unregistered, and onStop
        // unregisters it and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio178005.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The service may not be connected yet, in which case this shows the empty "no track"
        // state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and serviceRef.get() yields the service; later
            // code checks audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // If the service is paused on this playlist, the current time starts blinking at once.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. An empty service gets this playlist without autoplay.
            // The same playlist makes the activity adopt the service's object so both share one
            // cursor and state, and the adapter is pointed at it. A different non-empty playlist
            // is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the launch intent wins over pendingAutoPlay; both requests
                // are used up here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Shuffle and repeat indicators are redrawn once the service is available.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // switchTo selects "audio_cache.dat", then loadAndMerge adds entries from
        // "Audio178005_cache.dat". A CacheUpdateTask then matches the entries against files on
        // disk and the current playback.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio178005_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio178005.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Any pending cache request is dropped with the connection.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio178005_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is reset together with serviceBound so the next onStart binds again.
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped and looked up again on next use;
        // refreshPlaybackUi looks up the seek bar on every call anyway.
        trackTitleView = null;

        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * Ids for the managed dialog API (showDialog, onCreateDialog, onPrepareDialog).
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Volatile because track info task callbacks write it and the UI thread reads it in
     * isNewBadHtml.
     */
    volatile String lastBad7Html;
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    int trackInfoScrollY;
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    String trackInfoTitle;
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    String trackInfoAlbum;
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    String trackInfoArtist;
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    String trackInfoYear;
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    String trackInfoShoutcast;
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It survives recreation through the instance state, and
     * when the managed progress dialog is shown again, onPrepareDialog restarts the lookup for it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;

            // Cancelling the progress dialog stops a running task, forgets the item and removes
            // the dialog, so the next showDialog builds a new one.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Filled only while showingTrackInfo is true. Each optional section shows its
                // heading, divider and text together when its text is non-empty and hides all
                // three otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText;
                        View heading;
                        View line;
                        TextView textView;
                        titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title shows the track_has_no_title text.
                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                titleText.setText(getString(R.string.track_has_no_title));
                            } else {
                                titleText.setText(trackInfoTitle);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text is laid out;
                                // showTrackInfo resets trackInfoScrollY to 0 for a fresh dialog,
                                // so only restored dialogs scroll.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Live items use a StreamInfoTask; other items use a TrackInfoTask, reading from
                // app assets or from the uri.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLive()) {
                        // If this stream URL is the one last reported through onProgress,
                        // the stream query is skipped and empty metadata is shown at once.
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            // A result shows the dialog with its metadata, an error shows it with
                            // empty metadata, and a negative progress code stores the reported
                            // html in lastBad7Html.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {

                                @Override
                                public void onResult(StreamMetadata metaData) {
                                    showTrackInfo(trackItem, metaData);
                                }

                                @Override
                                public void onProgress(String html, int code) {
                                    if (code < 0) lastBad7Html = html;
                                }

                                public void streamErrorCallback(String message, int recoveryError) {
                                    showTrackInfo(trackItem, StreamMetadata.empty());
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        // Results of the file lookup go to a new Audio178005TrackInfoListener for
                        // this item; errors show the dialog with empty stream metadata.
                        pendingTrackInfoItem = trackItem;
                        TrackInfoListener callback;
                        callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metaData) {
                                new Audio178005TrackInfoListener(Audio178005.this, trackItem).onTrackInfo(metaData);
                            }

                            public void bad7HtmlCallback(String html) {
                                lastBad7Html = html;
                            }

                            public void streamErrorCallback(String message, int recoveryError) {
                                showTrackInfo(trackItem, StreamMetadata.empty());
                            }
                        };
                        // Asset items are opened from the APK with the playlist folder as prefix
                        // when it is non-empty; for example folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (trackItem.isAsset()) {
                            TrackInfoTask infoTask = new TrackInfoTask(callback);
                            trackInfoTask = infoTask;
                            try {
                                String fromUri = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fromUri = folder + "/" + fromUri;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fromUri);
                                infoTask.execute(assetFileDescriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // When the asset cannot be opened, the task and pending item are
                                // cleared and empty info is shown through the handler, so the
                                // progress dialog is still closed.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items pass their uri string to the task.
                            TrackInfoTask fileInfoTask = new TrackInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to look up; the removal is posted so it runs
                    // after the current prepare step has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * True when the url is not null and differs from lastBad7Html; a null url gives false, and
     * showTrackInfo's analytics label is chosen from this result.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Metadata counts only when it is not null and not the StreamMetadata.empty() instance,
     * compared by reference. The song title follows the item title after a blank line, so "Live"
     * and "Hymn" give "Live", two line separators, then "Hymn". Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metaData) {
        String shoutcastText;
        if (metaData != null && metaData != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metaData.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metaData.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            String status;
            if (metaData.status != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }

            // The stream statistics text has five lines: online or offline (online when status is
            // not 0), current and unique listeners, peak, maximum and bitrate.
            shoutcastText = status + lineSeparator
                    + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metaData.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Can be called from task callbacks. The task references are cleared at once, then the handler
     * posts the UI work: remove the progress dialog, fill the fields, reset the scroll offset, set
     * the flag and show the track info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metaData) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(audioItem, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();

                int subMenuItemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();

                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The list position is saved before expanding so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:

                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio178005_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio178005");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            // The service's now-playing text is used unless it is empty or equals no_track, and
            // the item uri is added when shareable. Without a service track, the current local
            // item's description is used, and when both give nothing the DisplayNames fallback is
            // used.
            case R.id.share: {
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = getTrackDescription(playlist.getCurrentItem());
                }
                String shareText;
                if (trackText.length() != 0) {
                    shareText = trackText;
                } else {
                    shareText = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Formats the title with any of artist, album and year in brackets. For example, title
     * "Genesis 1" with artist "Reader" and album "Book" gives "Genesis 1 (Reader, Book)", and with
     * album "Book" only gives "Genesis 1 (Book)". A shareable uri follows after a space, an item
     * without a title gives just its uri, and the result is always wrapped in listening_to.
     */
    private String getTrackDescription(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null && audioItem.title != null
                && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }

            if (audioItem.isShareable()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
            trackDescription = title;
        } else if (audioItem != null && audioItem.uri != null
                && audioItem.uri.length() > 0) {
            trackDescription = audioItem.uri;
        }
        String shareText = getString(R.string.listening_to, trackDescription);
        return shareText;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * With the refresh item present its action view is expanded now. Without it, refreshAnimating
     * records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        } else {
            // the menu is not created yet; start once it is
            waitForMenu = true;
        }
        refreshAnimating = waitForMenu;
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Both callers assign the new playlist to the field first, so playlist and newPlaylist are the
     * same object here. When the service's playlist does not match it and is a different playlist,
     * the service is left untouched; otherwise the new list's cursor is moved to the service's
     * current item and the list is handed to the service.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Tries the service's index first, then the item itself, then its uri. For
                    // example, if the service is at index 3 on item X and X sits at index 5 in the
                    // new list, getItem(3) differs, indexOf gives 5 and the new cursor becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // markers.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, merge it into
     * the service and redraw the list and indicators. LOADED also saves the playlist and refreshes
     * the playback UI, and EXPANDED always stops the refresh animation. NOT_LOADED starts an
     * expansion, and ERROR stops the animation only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pro.holy.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Computed before the field is replaced, because afterwards the comparison would
                // see the new object. It is true when the service is bound and either holds no
                // playlist or holds the one being replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio178005_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("pro.holy.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("pro.holy.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio178005_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("pro.holy.bible.king.james.Audio178005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("pro.holy.bible.king.james.Audio178005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // The STATUS extra must be an exact PlaylistStatus name, because valueOf
                    // throws IllegalArgumentException for any other string.
                    PlaylistStatus error = PlaylistStatus.valueOf(errorName);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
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
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
     * another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an exact PlaybackState name for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: takes the title from the service, shows pause, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: a full refresh also reschedules the progress poll before the
                    // buttons are updated.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped: the seek bar and time go back to zero, and the title is blanked
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row markers follow the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title.
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * Uses a named file, so the modes are shared with every context that opens it, unlike
     * getPreferences in saveListPosition, which is private to this activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences preferences = getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);

        return preferences;
    }

    /**
     * The stored value wins, with SEQUENTIAL as its default; the playlist, the service and
     * SEQUENTIAL are asked only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String shuffleName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Same order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String repeatName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Creates the adapter on first use, with this activity as its listeners, and later only swaps
     * the playlist. The saved "listIndex" scroll position is restored on each call.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178005));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null
                && audioService != null) {
            // An autoplay request plays only when the service is stopped, or paused on another
            // playlist, so it never interrupts this list. Without a bound service both requests
            // wait for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The label is looked up once and cached; nothing happens if the layout lacks it.
     */
    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the latest
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the local cursor first, then asks the adapter for the item. Without an adapter or a
     * service nothing is sent; otherwise the service gets this playlist with autoplay off and a
     * play intent for the index.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The cached title view is dropped so the next lookup finds the current view.
            trackTitleView = null;
            // When the connection has been lost but the reference is still set, the play intent is
            // also used to bind again; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Places an empty shell playlist (fixed key, stored modes, this class as owner) in the
     * manager's static slot, then starts an EXPAND with the four array resource ids, the file name
     * and save-after-expanding set. The result returns as PLAYLIST_EXPANDED, and the refresh
     * animation runs until then.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("pro.holy.bible.king.james.Audio178005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178005_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio178005/playlist_513723_552196_178005";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio178005_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178005_track_files);
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178005_track_titles);
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178005_track_descriptions);

        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178005_track_types);
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178005_playlist.json");
        expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Reconciles cache entries with files on disk and with the service's current track on a
     * background thread. The result reports whether any entry changed, and onPostExecute redraws
     * the list. activity must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio178005 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean hasChanged = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                boolean isDownloaded;
                boolean networkConnected = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands for the
                    // current item so no row counts as current.
                    AudioItem currentItem = (isSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    CacheItem cacheItem;
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A kept file counts as downloaded only while the file is
                                    // present. A missing file clears the downloaded flag.
                                    isDownloaded = activity.isCacheFilePresent(url);
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCacheFilePresent(url)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are restarted only while the network is
                                // connected, and only for cacheable items that are not live.
                                if (networkConnected
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLive()) {
                                            activity.cacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run.
                    int trackCount = activity.playlist.size();
                    CacheItem cacheItem;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    isDownloaded = activity.isCacheFilePresent(url);
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCacheFilePresent(url)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService downloads = activity.cacheService;
            }
            // A boxed Boolean because the task uses raw AsyncTask types and returns Object.
            return new Boolean(hasChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;

            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick shows or hides the current time label according to blinkVisible and then flips it;
     * without the label nothing changes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The blinker runs only while the service is paused on this playlist; pause broadcasts and
     * connection checks start it.
     */
    private void startBlinking() {

        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time label is cached; stopping always leaves the label visible.
     */
    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second while it plays, rescheduling itself through
     * seekBar.postDelayed. Polling stops when playback stops or the seek bar is gone, and a
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on every call. When the service holds this playlist, the seek
     * bar, time labels, title and buttons follow the service; otherwise everything resets to the
     * no_track state and the list is redrawn.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet or it shows nothing or
                    // no_track, so a stream or error text already on screen is kept.
                    if (trackTitleView == null
                            || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // Polling starts only while the service plays; a pause leaves the last
                    // position on screen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still holds this
                        // playlist; the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
