/*
 * Runs an audio playlist screen: it gets a playlist by building it from resource arrays or by
 * asking Audio177990_PlaylistManager to load, expand and save a JSON copy, lists it in a
 * RecyclerView, and controls playback by sending action intents to a bound AudioService. Both
 * services are bound and the local broadcast receivers registered in onStart, then released in
 * onStop, so playback, playlist and ringtone broadcasts update the UI only while the activity is
 * started. Shuffle and repeat modes are kept in shared preferences and copied onto both the
 * activity's playlist and the service's. Row context menus dispatch by group id, and a background
 * task matches cache records against files and the playing track.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import pro.holy.bible.king.james.AudioService.PlaybackState;
import pro.holy.bible.king.james.Playlist.AdvanceReason;
import pro.holy.bible.king.james.Playlist.LoadMode;
import pro.holy.bible.king.james.Playlist.PlaylistExpander;
import pro.holy.bible.king.james.Playlist.RepeatMode;
import pro.holy.bible.king.james.Playlist.ShuffleMode;

public class Audio177990 extends AndromoActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener
{
    /**
     * Shared by every instance of this activity; only shouldShowAds consults it.
     */
    private static AdHelper adHelper = new AdHelper();
    private static boolean firstLaunch = true;

    /**
     * Index passed to DisplayNames.getName when the share paths have built no other text; it
     * starts at -1.
     */
    int trackIndex = -1;

    /**
     * Group id of a pending system-sound request (1 ringtone, 2 notification, 3 alarm), kept
     * across the asynchronous permission dialogs and the settings screen; -1 means nothing is
     * pending, and every outcome of those flows resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the row index of the track waiting to become a system sound, paired with
     * pendingRequestCode and reset to -1 alongside it.
     */
    private int pendingSoundType = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Local broadcast manager used to register and unregister the three receivers; fetched once in
     * onCreate, before onStart can use it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Toast toast = null;

    /**
     * Root of the track-info dialog, inflated by onCreateDialog(2) and filled by
     * onPrepareDialog(2); onSaveInstanceState reads its scroll view from here.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description, saved across recreation and applied
     * once the dialog has laid out.
     */
    int trackInfoScrollY;

    /**
     * Values shown by the track-info dialog; a row is shown only when its value is non-empty, and
     * they survive recreation through the saved instance state.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Last text written to the title view, saved across recreation; several paths compare it with
     * R.string.no_track to decide whether to replace the title.
     */
    private String statusText;
    /**
     * True while the track-info dialog is open; it also forces a zero maximum age when the
     * playlist is loaded in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for dialog 3; setting it to null tells late fetch callbacks
     * to drop their result.
     */
    AudioItem pendingItem;

    /**
     * Placeholder colours that applyThemeColor replaces during onCreate.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Background colour for the playback controls, set when applyColors receives a primary colour
     * other than -1.
     */
    private int controlsBackground;

    /**
     * Running metadata fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live item whose stream metadata came back empty; later requests for the same
     * URI skip the network fetch. Volatile so a write made on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist resources describe a playlist the manager must load or expand; it
     * gates loading, saving in onStop and ad resuming in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Refresh action in the options menu, or null when the menu has not been built or has no
     * refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu starts
     * the spinner once the item is available.
     */
    private boolean refreshSpinning;
    /**
     * Asks updateRecyclerList or the service connection to start the first track; onCreate clears
     * it and nothing here sets it again.
     */
    private boolean pendingAutoPlay;
    /**
     * Track requested by the launch intent's AutoPlayTrack extra; whichever of updateRecyclerList
     * or onServiceConnected runs first with both playlist and service present plays it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Decides whether the options menu keeps the refresh item.
     */
    private boolean refreshNeeded;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * serviceBound is true after onServiceConnected; serviceBinding is set as soon as a bind is
     * requested so a second onStart does not bind again while the first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Null until the player connection reports in and again after onDestroy, so every use checks
     * it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCache;

    /**
     * The playlist shown in the list; after binding it may be replaced by the service's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Cached views looked up lazily; onStop sets trackTitleView and seekBar to null so the next
     * update looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cache reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; as initialised, only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * When true the share item is pinned to the action bar with its icon; otherwise it is removed
     * from the menu.
     */
    private boolean shareInMenu = true;

    /**
     * Current phase of the paused-time blink, flipped by each blinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, repaints
     * the indicator, persists the mode and shows the message if one is given.
     */
    private void setShuffleMode(ShuffleMode playlistMode, String successMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = playlistMode;
            // Shuffling here reorders the activity's list; the service's list is handled
            // separately below.
            if (playlistMode == ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled only when it has no activity playlist to
                // compare with or when its order differs from it, so a service list that already
                // shares the activity's order is not reshuffled a second time.
                if (this.playlist == null) audioServicePlaylist.shuffle();
                else if (audioServicePlaylist.hasSameOrder(this.playlist) == false) audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                // Stored by enum name; getShuffleMode reads it back with ShuffleMode.valueOf.
                e.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                e.commit();
            }
        }

        // Menu selections pass null and stay silent; only the indicator buttons supply a message.
        if ((successMessage != null) && (successMessage.length() > 0)) showToast(successMessage);
    }

    /**
     * Shuffle keeps the current drawable and takes the accent tint; sequential and any other mode
     * restore the plain shuffle drawable with the secondary icon colour.
     */
    private void updateShuffleIcon(ShuffleMode playlistMode)
    {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE: ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service's mode is set through its setter while the activity's playlist field is assigned
     * directly; the indicator and the REPEAT_MODE preference are then updated the same way as for
     * shuffle.
     */
    private void setRepeatMode(RepeatMode repeatMode, String successMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if ((successMessage != null) && (successMessage.length() > 0)) showToast(successMessage);
    }

    /**
     * Single-track repeat switches to the repeat-one drawable; both active modes use the accent
     * tint while OFF uses the secondary icon colour.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView ib = (ImageView)findViewById(R.id.indicator_repeat);
        if (ib != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows pause only when playing is true and the service is on this activity's playlist; in
     * every other case play is shown, so controls for a different playlist always offer play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playListIsPlaying = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playListIsPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playListIsPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A primary of -1 leaves the controls background unchanged; the accent is always passed to
     * applyThemeColor, which treats -1 as a request to take colours from the toolbar theme.
     */
    @Override
    protected final void applyColors(int primary, int accent)
    {
        if (primary != -1)
        {
            this.controlsBackground = primary;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(this.controlsBackground);
        }

        applyThemeColor(accent);
    }

    /**
     * Picks the accent colour, derives the secondary icon colour from it and repaints each
     * control.
     */
    private void applyThemeColor(int accent)
    {
        if (accent != -1)
        {
            accentColor = accent;
        }
        else
        {
            // With no explicit accent, the toolbar theme's primary text colour becomes the accent;
            // if the theme attribute resolves to 0 the previous accentColor is kept.
            int tt = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tt != 0)
            {
                accent = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, tt));
                this.accentColor = accent;
            }
        }

        // iconColor starts equal to the accent and is replaced by the toolbar theme's secondary
        // text colour when that theme exists, the accent being passed as the fallback.
        this.iconColor = this.accentColor;

        int tt = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tt != 0)
        {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tt), this.accentColor);
        }

        // Play, pause, previous, next and both time labels take the accent; the two mode
        // indicators take the dimmer icon colour.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(accentColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(accentColor);

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(accentColor);
    }

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    /**
     * Builds the controls, restores saved state and then obtains a playlist either from the
     * manager service or from resources; colours are applied last because the controls must
     * already be inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177990_activity_title);

        // The controls are inflated into a ViewStub; setInflatedId(NO_ID) leaves the inflated root
        // with the id it carries in its own layout instead of assigning one.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) vs.setVisibility(View.GONE);
        }

        // The same listener handles every control; onClick tells them apart by view id.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) ib.setOnClickListener(this);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip a relayout when
        // the adapter changes.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;

        // Restores what onSaveInstanceState wrote; the keys must match those written there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending track-info request sets the local flag, which later forces the
            // playlist load to ignore cached copies.
            if ((pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo")) != null) showTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-displays the last status text so the title does not flash back to its default
            // after rotation.
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play extra is honoured only on a fresh launch, so a recreation does not restart
        // the requested track.
        Intent i = getIntent();
        if (i != null && savedInstanceState == null)
        {
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;

        // When the manager is idle, either ask it to load the saved JSON or build the playlist in
        // place; when it is busy, its result arrives later through PlaylistManagerReceiver.
        if (Audio177990_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177990_track_types, R.array.Audio177990_track_files);
            if (this.playlistExpandable)
            {
                refreshNeeded = true;
                // Maximum age of the saved playlist: 0 when track info is in play, otherwise
                // 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                long preferredAgeMilliSecs = ((showingTrackInfo == true) || (showTrackInfo == true)) ? 0 : 86400000L;
                // LOAD ends with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
                // makes the receiver call expandPlaylist.
                Intent intent = new Intent("pro.holy.bible.king.james.Audio177990.PlaylistManager.action.LOAD", null, this, Audio177990_PlaylistManager.class);
                intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177990_playlist.json");
                intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", preferredAgeMilliSecs);
                startService(intent);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with modes read from preferences, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio177990/playlist_513723_552196_177990";
                expander = expander.fromResources(this, R.array.Audio177990_track_files, R.array.Audio177990_track_titles, R.array.Audio177990_track_descriptions, R.array.Audio177990_track_types);
                expander.loadMode = LoadMode.AUTOMATIC; expander.shuffleMode = this.getShuffleMode(); expander.repeatMode = this.getRepeatMode(); expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                this.updateRecyclerList();
            }
        }
        else
        {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation it came from the saved state, and refreshNeeded mirrors it.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177990_track_types, R.array.Audio177990_track_files);
            }

            // Restarts the spinner for an expansion begun before recreation; with no menu yet,
            // startRefreshAnimation only records the request.
            if (Audio177990_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyThemeColor take the accent from the toolbar theme.
        applyThemeColor(-1);
    }

	@Override
	protected final String getActivityTitle() { return getString(R.string.Audio177990_activity_title); }

    @Override
    protected final boolean shouldShowAds() { return adHelper.isEnabled(this, "none"); }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Builds the menu, pinning or removing share and keeping the refresh action only when the
     * playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareInMenu == true)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured so the spinner can start and stop; a spinner requested before
        // the menu existed is started here.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning == true) startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The menu built here is passed to the base class's own menu step, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Marks the shuffle and repeat submenu entries that match the persisted modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null)
        {
            SubMenu sm = mi.getSubMenu();
            if (sm != null)
            {
                int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = sm.findItem(id);
                if (mi != null) mi.setChecked(true);
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null)
        {
            SubMenu sm = mi.getSubMenu();
            if (sm != null)
            {
                int id;
                // Any mode other than single and all checks the off entry.
                switch (getRepeatMode())
                {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;

                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;

                    default: id = R.id.repeat_mode_off; break;
                }
                mi = sm.findItem(id);
                if (mi != null) mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * doMore marks an item as handled here; unhandled items, including both shuffle choices, which
     * leave it false, are passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean doMore = false;
        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.refresh:
                // The scroll position is saved first so the list can return to it when the
                // expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio177990");
                Analytics.logEvent("Audio", "Refresh", null);
                doMore = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are ignored when no playlist exists, and then fall through to the
                // base class.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    doMore = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    doMore = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    doMore = true;
                }
                break;

            case R.id.stop:
                // Stopping goes through a service intent rather than a direct call.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                doMore = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                doMore = true;
                break;

            // Share text prefers what the service is playing, then the activity playlist's current
            // item, then a name from DisplayNames.
            case R.id.share:
                String text = "";
                if ((audioService != null) && (audioService.hasTrack() == true))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's placeholder no-track text is not shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareable())
                    {
                        // With a title present, a shareable item's URI follows after a space, e.g.
                        // "Listening to X" then " " and the URI.
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }
                if (text.length() == 0) text = getString(R.string.listening_to, DisplayNames.getName(this, trackIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                doMore = true;
                break;

            default: break;
        }

        if (doMore == false)
        {
            if (super.onOptionsItemSelected(item) == true) return true;
            else return false;
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress spinner shown while info is fetched;
     * any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Closing the info dialog by its button or by cancelling clears the flag so it
                    // is not restored after rotation.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            });
            return builder.create();

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner cancels the fetch and clears pendingItem so a
                        // late result is dropped; removeDialog makes the next showDialog(3) build
                        // a fresh dialog and run onPrepareDialog again.
                        if (Audio177990.this.infoTask != null)
                        {
                            Audio177990.this.infoTask.cancel(true);
                            Audio177990.this.infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * True only for a non-null string different from lastBadHtml, so a null URI counts as already
     * bad; e.g. "a" against a last bad "b" gives true, "b" gives false.
     */
    private boolean isDifferentFromLastBad(String htmlData)
    {
        if ((htmlData != null) && (htmlData.equals(lastBadHtml) == false)) return true;
        else return false;
    }

    /**
     * Dialog 2 is filled from the track fields; preparing dialog 3 starts the metadata fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each metadata row has a heading, a divider and a value; all three are shown only
                // when the value is non-empty and hidden otherwise.
                if ((showingTrackInfo == true) && (trackInfoView != null))
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // A missing or empty title shows the no-title string rather than a blank
                        // row.
                        tv.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View line = trackInfoView.findViewById(R.id.artist_heading);
                    View dots = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0))
                    {
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (dots != null) dots.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackArtist); tv.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (line != null) line.setVisibility(View.GONE);
                        if (dots != null) dots.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.album_heading);
                    dots = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0))
                    {
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (dots != null) dots.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackAlbum); tv.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (line != null) line.setVisibility(View.GONE);
                        if (dots != null) dots.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.year_heading);
                    dots = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0))
                    {
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (dots != null) dots.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackYear); tv.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (line != null) line.setVisibility(View.GONE);
                        if (dots != null) dots.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dots = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                    {
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (dots != null) dots.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackShoutcast); tv.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (line != null) line.setVisibility(View.GONE);
                        if (dots != null) dots.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.description_heading);
                    dots = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0))
                    {
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (dots != null) dots.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posting defers the scroll until the scroll view has laid out the new
                            // description; scrolling earlier would be limited to the old content
                            // height.
                            if (sv != null) sv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sv.scrollTo(0, Audio177990.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (line != null) line.setVisibility(View.GONE);
                        if (dots != null) dots.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live items fetch stream metadata unless their URI was the last to return
                    // nothing; that case shows the dialog at once with empty metadata.
                    if (item.type.isLive())
                    {
                        if (isDifferentFromLastBad(item.uri) == true)
                        {
                            pendingItem = item;

                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener()
                            {
                                @Override
                                public void onResult(final StreamMetadata streamData)
                                {
                                    // The callback hands its result to the UI thread and shows it
                                    // only if pendingItem is still set, that is, if the spinner
                                    // was not cancelled meanwhile.
                                    infoTask = null;
                                    if (handler != null) handler.post(new Runnable() {
                                        @Override public void run() { if (pendingItem != null) showTrackInfo(pendingItem, streamData); }
                                    });
                                    // An empty URI resets the memory to ""; empty metadata records
                                    // the URI; a successful result leaves the memory unchanged.
                                    if ((item.uri == null) || (item.uri.length() == 0)) lastBadHtml = "";
                                    else if ((streamData == null) || (streamData == StreamMetadata.empty())) lastBadHtml = item.uri;
                                }
                            });
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        // Non-live items go through TrackInfoTask; the posted runnable clears
                        // pendingItem itself before Audio177990TrackInfoListener presents the
                        // result.
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackMetadata trackData)
                            {
                                infoTask = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override public void run() { if (pendingItem != null) { pendingItem = null; new Audio177990TrackInfoListener(Audio177990.this, item).onTrackInfo(trackData); } }
                                });
                            }
                        };

                        // Assets are opened through the playlist folder when one is set, so a
                        // folder "audio" and a URI "a.mp3" open "audio/a.mp3".
                        if (item.isAsset())
                        {
                            TrackInfoTask task = new TrackInfoTask(callback);
                            infoTask = task;

                            try
                            {
                                String file = item.uri;
                                String mf = (playlist != null) ? playlist.folder : null;
                                if ((mf != null) && (mf.equals("") == false)) file = mf + "/" + file;
                                AssetFileDescriptor fd = getAssets().openFd(file);
                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog is shown with the item's own title and description.
                                e.printStackTrace(); infoTask = null; pendingItem = null;
                                if (handler != null) handler.post(new Runnable()
                                {
                                    @Override public void run() { showTrackInfo(item, StreamMetadata.empty()); }
                                });
                            }
                        }
                        else
                        {
                            // Other non-live items pass their URI string to the task instead of a
                            // file descriptor.
                            TrackInfoTask task = new TrackInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item the spinner stays open and an error confirmation is
                    // shown over it.
                    if (handler != null) handler.post(new Runnable() { @Override public void run() { showConfirmDialog(getString(R.string.error_getting_track_info), null, null); } });

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays, save it afterwards and
     * broadcast PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177990.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177990_PlaylistManager.class);

        // The manager receives a skeleton playlist through the static setLastPlaylist, carrying
        // the key, load mode, current shuffle and repeat modes and owner class; it must be set
        // before the service starts.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio177990/playlist_513723_552196_177990";
        expander.loadMode = LoadMode.AUTOMATIC; expander.shuffleMode = this.getShuffleMode(); expander.repeatMode = this.getRepeatMode(); expander.ownerClassName = this.getClass().getName();
        Audio177990_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177990_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177990_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177990_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177990_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177990_playlist.json");

        // With this flag the manager saves the result itself, which is why the expanded handler
        // does not call savePlaylist.
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag prevents a second bind while the first connection is still pending.
        if ((this.serviceBound == false) && (this.serviceBinding == false))
        {
            this.serviceBinding = true;
            // The START action and player type travel in the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.cacheBound == false)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, so repeated starts do not register duplicates;
        // local broadcasts reach only this process.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177990.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // The service may not be connected yet, in which case this shows the no-track state until
        // onServiceConnected updates the controls again.
        updateControls();
    }

    @Override protected void onUserLeaveHint() { }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Saving the scroll position on every pause lets updateRecyclerList restore it the next
        // time a playlist is shown.
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads resume here only for expandable playlists.
        if (playlistExpandable == true) AdManager.resume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if ((playlistExpandable == true) && (Audio177990_PlaylistManager.isSavingOrExpanding(this) == false)) savePlaylist();

        if (syncTask != null)
        {
            // Cancelling the sync task stops its loop at the next item check.
            syncTask.cancel(true); syncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (this.serviceBound)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false; this.serviceBinding = false;
        }

        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (audioReceiver != null) { broadcastManager.unregisterReceiver(audioReceiver); audioReceiver = null; }
        if (ringtoneReceiver != null) { broadcastManager.unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
        if (playlistReceiver != null) { broadcastManager.unregisterReceiver(playlistReceiver); playlistReceiver = null; }

        // Stops the pause blink, drops cached views and collapses the spinner, since broadcasts no
        // longer arrive until the next start.
        stopBlinking();
        trackTitleView = null; seekBar = null; stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // An unfinished fetch is cancelled so it cannot post into a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true); infoTask = null;
        }

        pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the activity is being recreated for a configuration change; onPause resets
        // it.
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate restores; the scroll offset is read from the live dialog only while
     * it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo == true) && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Presents the info dialog for an item; stream metadata, when present, adds a song title and a
     * status block. Callable from any thread because the work is posted to the handler.
     */
    void showTrackInfo(AudioItem item, StreamMetadata streamData)
    {
        final AudioItem item1 = item;
        final StreamMetadata sd = streamData;

        // Clearing the fetch state first keeps dialog 3's cancel listener from acting on a
        // finished task.
        infoTask = null;
        pendingItem = null;

        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The spinner is removed rather than dismissed so the next fetch rebuilds it.
                removeDialog(3);

                String shoutcast = "";

                if ((sd != null) && (sd != StreamMetadata.empty()))
                {
                    String NL = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, two line breaks,
                    // then the song, e.g. "Station" and "Song" give "Station\n\nSong".
                    trackTitle = (sd.getSongTitle().length() > 0) ? item1.title + NL + NL + sd.getSongTitle() : item1.title;
                    // A non-zero status reads as online; then current and unique listeners, peak,
                    // maximum and bitrate follow on separate lines.
                    shoutcast = getString((sd.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast += NL + getString(R.string.metadata_current_listeners, sd.currentListeners, sd.uniqueListeners);
                    shoutcast += NL + getString(R.string.metadata_peak_listeners, sd.peakListeners);
                    shoutcast += NL + getString(R.string.metadata_max_listeners, sd.maxListeners);
                    shoutcast += NL + getString(R.string.metadata_bitrate, sd.bitrate);
                }
                else
                {
                    trackTitle = item1.title;
                }

                trackShoutcast = shoutcast;
                // Artist, album and year are blank for this path, so those rows are hidden.
                trackArtist = ""; trackAlbum = ""; trackYear = "";
                trackDescription = item1.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(2);

                // Logs whether the URI differs from the last one that returned no metadata.
                String eventType = isDifferentFromLastBad(item1.uri) ? "Valid 7.html" : "Invalid 7.html";
                Analytics.logEvent("Audio", "Show Track Info", eventType);
            }
        });
    }

    /**
     * Formats an item as the listening-to share sentence: title with any artist, album and year in
     * brackets, plus the URI for shareable items; without a title only the URI is used.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Details are comma-separated in artist, album, year order, e.g. title "Track 1",
                // artist "Choir", album "Hymns" gives "Track 1 (Choir, Hymns)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum) details += ", " + album;
                        if (hasYear) details += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear) details += ", " + year;
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }

                // A shareable item appends a space and its URI, e.g. "Track 1 (Choir, Hymns) "
                // followed by the URI.
                text = audioItem.isShareable() ? ((title.length() > 0) ? title + " " : title) + audioItem.uri : title;
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            {
                text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the control buttons by view id; transport buttons act on the service only when it
     * holds this playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service and starts the playlist's current index,
                // or 0 when there is no playlist.
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                i.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
                i.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(i);
                Analytics.logEvent("Audio", "Play", "Audio177990");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service is on another playlist, previous and next only move this playlist's
            // cursor and redraw the rows, without starting playback.
            if (isCurrentPlaylistPlaying() == true)
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying() == true)
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between the two modes.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            else setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles off, then single track, then all tracks, then off again.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF: setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song)); break;

                case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs)); break;

                case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off)); break;
            }
        }
    }

    /**
     * Each context item's id is the row position and its group id chooses the action, matching the
     * groups onCreateItemContextMenu adds.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == AdapterView.INVALID_POSITION) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:
                // Groups 1 to 3 first need system-settings write access; if it is missing, the
                // settings screen is offered and the request resumes in onActivityResult.
                if (ringtoneAllowed == true)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);

                    return true;
                }
                break;

            case 2:
                if (notificationAllowed == true)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);

                    return true;
                }
                break;

            case 3:
                if (alarmAllowed == true)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);

                    return true;
                }
                break;

            case 4:
                if (shareAllowed == true)
                {
                    String text = "";
                    Intent intent = null;
                    // Sharing a row builds text for that row's item rather than the playing one.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            text = describeTrack(audioItem);
                            if (text.length() == 0) text = getString(R.string.listening_to, DisplayNames.getName(this, this.trackIndex));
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
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Group 6 stores the item and shows the spinner; onPrepareDialog(3) starts
                        // the fetch.
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Group 11 downloads a cacheable, non-live item and plays it when the download
                    // finishes.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // Two request codes are drawn so the play and reload pending intents get
                        // different codes and one does not replace the other.
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent intent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                        // The playlist id, manager action prefix and reload intent let the service
                        // find or rebuild the playlist when the download completes.
                        if (audioPlaylist != null) intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", audioPlaylist.id);
                        intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177990_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) intent.putExtra("pro.holy.bible.king.james.extra.TITLE", trackTitle);

                        Intent playlistManagerLoadIntent =  Audio177990_PlaylistManager.buildLoadIntent(this, "Audio177990_playlist.json");
                        intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistManagerLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the play intent attached.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio177990");
                        }
                        else
                        {
                            // A null pending intent reports that playback cannot be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Group 12 downloads without playing; the intent fallback sets AUTOPLAY to
                    // false.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                Analytics.logEvent("Audio", "Play", "Audio177990");
                break;

            case 16:
                // Groups 16 and 17 pause or stop only when the chosen row is the service's current
                // track in this playlist; other rows are ignored.
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean wasPlaying = isCurrentPlaylist ? playlist.isCurrentIndex(trackIndex) : false;

                    if (wasPlaying == true)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean wasPlaying = isCurrentPlaylist ? playlist.isCurrentIndex(trackIndex) : false;
                    if (wasPlaying == true)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Group 18 rewinds: the current track seeks to 0 and its cached progress is reset; any
            // other row only has its cached progress reset, which requires the cache service.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean wasPlaying = isCurrentPlaylist ? playlist.isCurrentIndex(trackIndex) : false;

                    if (wasPlaying == true)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed == true)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Group 19 deletes the cached file, via DELETE intent when the cache service is not
            // bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            // Unknown groups go to the base class; cases that break out of the switch report the
            // item as consumed.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

    /**
     * One listener serves both buttons, so callers switch on the button value they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, clickListener);
        builder.setNegativeButton(android.R.string.no, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Reuses a single Toast so a new message replaces the visible one instead of queueing behind
     * it; null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action));
            else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action));
        }
    }

    /**
     * Reacts to the playlist manager's outcomes: adopts loaded or expanded playlists, falls back
     * to expansion when nothing was loaded and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("pro.holy.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced.
                boolean wasPlayingWhenLoading = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through the static last-playlist slot, not the
                // intent; persisted modes override those stored in the file.
                Playlist newList = Audio177990_PlaylistManager.getLastPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist compares against the playlist field, so the field is
                    // assigned first.
                    syncServicePlaylist(playlist);

                    updateRecyclerList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted playlist is saved back through the manager with the current
                    // modes.
                    savePlaylist();

                    if (wasPlayingWhenLoading == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A paused service on this playlist makes the elapsed time blink.
                    if ((audioService != null) && (isCurrentPlaylistPlaying() == true) && (audioService.getState() == PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }

            else if ("pro.holy.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
                return;
            }

            else if ("pro.holy.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a load, except that no save follows because the expansion
                // already saved, and the spinner stops whether or not a playlist came back.
                boolean wasPlayingWhenExpanding = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio177990_PlaylistManager.getLastPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecyclerList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingWhenExpanding == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }

            else if ("pro.holy.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action));

            else if ("pro.holy.bible.king.james.Audio177990.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name; only an expansion error needs UI
                // work, which is stopping the spinner.
                String playlistStatusStr = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a reloaded playlist to the service, keeping its current track where it can be found again.
    private void syncServicePlaylist(Playlist newList)
    {
        // Both the service and the new list must exist; otherwise nothing changes.
        if ((audioService != null) && (newList != null))
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                // When the service's list does not match, the hand-over happens only if it is the
                // same playlist; for another playlist the method returns and the service keeps its
                // own list.
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist))
                {
                    if (!audioServicePlaylist.isSamePlaylist(newList)) return;

                    // The current index carries over when the new list holds the same item there;
                    // otherwise the service's current item is looked up by item and then by URI,
                    // e.g. a track moved from 4 to 2 ends up current at 2.
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || !AudioItem.areSame(newList.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null)
                        {
                            currentTrack = newList.indexOf(oldItem);
                            if (currentTrack == -1) currentTrack = newList.indexOfUri(oldItem.uri);
                        }
                        else currentTrack = -1;
                    }

                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newList.isValidIndex(currentTrack)) newList.setCurrentIndex(currentTrack);
                }
                // The playback state is copied so the new list reports the same state as the one
                // it replaces.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Moves the cursor, hands the playlist to the service and starts the index; it does nothing
     * further when the adapter has no item at that position.
     */
    private void playTrackAt(int index)
    {
        if (this.playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
                startService(i);
                // Nulling the cached title view makes updateControls write the new now-playing
                // text.
                trackTitleView = null;

                // If the service is not bound yet, the play intent is reused to bind, and
                // onServiceConnected refreshes the controls.
                if (this.serviceBound == false)
                {
                    this.serviceBinding = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions come from invalid rows and are ignored.
        if (position < 0) return;

        playTrackAt(position); 

        Analytics.logEvent("Audio", "Play", "Audio177990");
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int requestCode)
    {
        int nameResId;
        switch (requestCode)
        {
            case RingtoneManager.TYPE_RINGTONE: nameResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: nameResId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + requestCode);
        }

        return getString(nameResId);
    }

    /**
     * Stores the request, then checks storage permission; without it the system request is made,
     * after a rationale dialog when Android asks for one, and onRequestPermissionsResult resumes
     * the work.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = index;

        int permCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored group id doubles as the permission request code so
                                // the result can be mapped back to a sound type.
                                ActivityCompat.requestPermissions(Audio177990.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1; pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1; pendingSoundType = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // With permission held, groups 1, 2 and 3 become the ringtone, notification and alarm
        // types.
        switch (requestCode)
        {
            case 1: setSystemSound(index, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setSystemSound(index, RingtoneManager.TYPE_ALARM); break;
        }

        pendingRequestCode = -1; pendingSoundType = -1;
    }

    /**
     * The second parameter receives a RingtoneManager type, not a group id. Storage must be
     * mounted, the index valid and the item not live; a ringtone also needs a phone-capable
     * device.
     */
    private void setSystemSound(int trackIndex, int requestCode)
    {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    boolean isHttp = item.type.isLive();
                    if (isHttp == true)
                    {
                        String name = getSoundTypeName(requestCode);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((hasPhoneService() == false) && (requestCode == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the type; its
                    // outcome comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", requestCode);
                    startService(intent);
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
        }
        else
        {
            String name = getSoundTypeName(requestCode);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds the menu entries for a valid row; each uses the row position as item id and the group
     * id tells onContextItemSelected which action to run.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((this.playlist != null) && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices that report a phone type.
            if (ringtoneAllowed && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A missing telephony manager is treated as a phone-capable device; only a reported
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A fixed file name holds the shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * Reads the persisted mode, defaulting to SEQUENTIAL; ShuffleMode.valueOf throws for a stored
     * name that is not a constant. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences sp = getPrefs();
        ShuffleMode playlistMode = (sp != null) ? ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (playlistMode == null)
        {
            if (this.playlist != null) playlistMode = this.playlist.shuffleMode;
            else if (audioService != null) playlistMode = audioService.getShuffleMode();
            else playlistMode = ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences sp = getPrefs();
        RepeatMode repeatMode = (sp != null)
                ? RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null)
        {
            if (this.playlist != null) repeatMode = this.playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 the write-settings permission is granted at install time, so no check
        // is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Records the pending request and offers the system write-settings screen for this package;
     * its result arrives in onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = index;

        String message;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1; pendingSoundType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1; pendingSoundType = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission; a grant sets the matching sound
     * for the stored track, and the pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1; pendingSoundType = -1;
    }

    /**
     * On return from the settings screen, a granted permission re-enters setRingtoneWithPermission
     * with the stored request, which then checks storage permission; a refusal drops it.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings() == false)
            {
                pendingRequestCode =  -1; pendingSoundType = -1;
            }
            else
            {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1))
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingSoundType);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and starts any auto-play
     * request once both playlist and service exist.
     */
    private void updateRecyclerList()
    {
        if (recycler == null) return;
        // The adapter is created once; later calls swap its playlist in place.
        if (recycler.getAdapter() == null) recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177990));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null)
        {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if ((this.playlist != null) && (audioService != null))
        {
            // Auto-play starts only when the service is stopped, or paused on another playlist;
            // e.g. with the service paused on this playlist the request is discarded without
            // playing.
            if (this.autoPlayTrack >= 0)
            {
                boolean wasCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() == true) && (wasCurrentPlaylist == false))) playTrackAt(autoPlayTrack);
                this.autoPlayTrack = -1; this.pendingAutoPlay = false;
            }
            else if (this.pendingAutoPlay)
            {
                boolean wasCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || ((audioService.isPaused() == true) && (wasCurrentPlaylist == false)))
                {
                    playTrackAt(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 becoming 0 when no row is completely visible,
     * plus the playlist's player state and current track.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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
     * The playlist goes through the static slot before the service starts, because the SAVE action
     * reads it from there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177990.PlaylistManager.action.SAVE", null, this, Audio177990_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177990_playlist.json");
        Audio177990_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * True whenever the service holds this same playlist, whatever its playback state.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Requires the bound cache service to resolve the cached file path.
     */
    private boolean isCachedFilePresent(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
    }

    private void startBlinking()
    {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Stopping makes the time label visible so a blink cannot leave it hidden.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (timeCurrent != null))
        {
            blinkTimer.stop(); timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the seek bar, times and title from the service when it holds this playlist, or resets
     * everything to the no-track state.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                int played = 0;
                if (audioService.hasTrack() == true)
                {
                    int trackDuration = audioService.getDuration();
                    seekBar.setMax(trackDuration);

                    // The title is replaced only when no title view is cached, no status is stored
                    // or the no-track text is showing, so an error message set earlier stays
                    // visible.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    played = audioService.getPosition();
                    // A position of -1 means the service cannot report one, shown as 0:00.
                    if (played != -1)
                    {
                        seekBar.setProgress(played);
                        setCurrentTimeText(TimeFormat.format(played));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int trackTotalDuration = audioService.getDuration();
                    setTotalTimeText((trackTotalDuration != -1) ? TimeFormat.format(trackTotalDuration) : "0:00");

                    // Starts the once-a-second refresh only while playing; progressUpdater keeps
                    // rescheduling itself under the same condition.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call; only user drags seek, and only while
                // the service holds this playlist.
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service position each second while playing; when playback stops it does not
     * repost, so the loop ends on its own.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        // A -1 position is passed to the seek bar, which clamps it to its minimum.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setCurrentTimeText(String text)
    {
        if (timeCurrent == null) timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotal == null) timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setText(text);
    }

    /**
     * Every title change goes through here so statusText always matches what is displayed.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * With a refresh item present the spinner is shown at once; otherwise the request is
     * remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean enabled = false;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem); enabled = false;
        }
        else enabled = true;

        this.refreshSpinning = enabled;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        this.refreshSpinning = false;
    }

    /**
     * Turns playback broadcasts into control updates; broadcasts are ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying() == false) return;

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name; valueOf throws if it is absent or
                // unknown.
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes everything, including the seek bar and its one-second
                    // updates.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused leaves the position on screen and blinks it.
                        startBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a real track title is blanked, while the no-track text is left
                        // in place.
                        if (statusText != null) { if (statusText.equals(getString(R.string.no_track)) == false) setTrackTitle(""); }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }

            else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if ((trackTitle != null) && (trackTitle.length() != 0))
                {
                    // A stopped service blanks a new now-playing text unless the no-track text is
                    // already showing; an empty or missing text becomes the no-track text.
                    if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped))
                    {
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) trackTitle = "";
                    }
                }
                else trackTitle = getString(R.string.no_track);

                setTrackTitle(trackTitle);
            }

            else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action));
            else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                // Errors are shown in the title area.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Stores the bound player, refreshes the controls and reconciles the two playlists, then runs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            Audio177990.this.audioService = (AudioService)binder.serviceRef.get();

            Audio177990.this.serviceBound = true;
            updateControls();
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == PlaybackState.Paused))
            {
                startBlinking();
            }

            if ((Audio177990.this.playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, gets this activity's playlist
                // without auto-play.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(Audio177990.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (Audio177990.this.playlist.isSamePlaylist(audioServicePlaylist) == true)
                {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance so cursor and state changes made by the service show in the list.
                    Audio177990.this.playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                }

                // A launch auto-play request runs here when the playlist was ready before the
                // service connected.
                if (Audio177990.this.autoPlayTrack >= 0)
                {
                    Audio177990.this.playTrackAt(Audio177990.this.autoPlayTrack);
                    Audio177990.this.autoPlayTrack = -1; Audio177990.this.pendingAutoPlay = false;
                }
                else if (Audio177990.this.pendingAutoPlay)
                {
                    playTrackAt(0);
                    Audio177990.this.pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override public void onServiceDisconnected(ComponentName arg0) { Audio177990.this.serviceBound = false; }
    };

    /**
     * On connection the cache switches to the shared data file, merges this playlist's own cache
     * file, then starts the reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            Audio177990.this.cacheService = (AudioCacheService)binder.serviceRef.get();

            Audio177990.this.cacheBound = true;
            Audio177990.this.cacheService.switchTo("audio_cache.dat");
            Audio177990.this.cacheService.loadAndMerge("Audio177990_cache.dat");
            Audio177990.this.syncTask = new CacheSyncTask();
            Audio177990.this.syncTask.activity = Audio177990.this;
            Audio177990.this.syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            Audio177990.this.cacheBound = false;
            // The pending cache request is discarded with the connection.
            Audio177990.this.pendingCache = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs off the UI thread, reading the activity's playlist and services, and returns whether
     * any cache record changed so the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio177990 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean refreshList = false;

            if ((playlist != null) && (activity.cacheService != null))
            {
                // Connectivity is checked once per run; only then are queued downloads
                // resubmitted.
                boolean isOnline = NetworkUtils.isConnected();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist the comparison item is AudioItem.empty(), and
                    // isCurrentItem is only used together with isCurrentPlaylist.
                    AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // Each pass checks isCancelled, so onStop's cancel ends the loop before the
                    // next item.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String id = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentAudioItem);

                            if (activity.cacheService.hasEntry(id))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(id);

                                if (cacheItem.downloaded)
                                {
                                    // Saved items whose files are missing are marked not saved.
                                    boolean exists = activity.isCachedFilePresent(id);
                                    if (!exists)
                                    {
                                        activity.cacheService.setItemDownloaded(id, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = activity.isCachedFilePresent(id);
                                    if (exists) activity.cacheService.setItemDownloaded(id, true);
                                    else activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    refreshList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isOnline && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && (item.type.isLive() == false)) activity.cacheService.downloadFile(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    boolean mismatch = !isCurrentPlaylist || !isCurrentItem;
                                    if (mismatch)
                                    {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // The current item's record is set to STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);

                                    refreshList = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String id = item.uri;

                            if (activity.cacheService.hasEntry(id))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(id);

                                if (cacheItem.downloaded)
                                {
                                    boolean exists = activity.isCachedFilePresent(id);
                                    // A saved item whose file still exists needs no change and
                                    // does not trigger a redraw.
                                    if (exists) continue;

                                    activity.cacheService.setItemDownloaded(id, false);
                                }
                                else
                                {
                                    // Records that are neither saved nor in the DOWNLOADED state
                                    // are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                    boolean exists = activity.isCachedFilePresent(id);
                                    if (exists) activity.cacheService.setItemDownloaded(id, true);
                                    else activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            Object result = new Boolean(refreshList);

            return result;
        }

        @Override protected void onCancelled() { }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean refreshList = (Boolean)result;

            // Redraws only when something changed and the task was not cancelled in the meantime.
            if (!isCancelled() && refreshList && (activity.recycler != null))
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible; startBlinking and
     * stopBlinking start and stop the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
