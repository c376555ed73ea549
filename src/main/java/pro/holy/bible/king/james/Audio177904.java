/*
 * Shows an audio playlist in a list with play, pause, previous, next, shuffle and repeat controls,
 * and plays tracks through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies. The playlist is either built straight from resource arrays in onCreate, or requested
 * from Audio177904_PlaylistManager, whose LOADED or EXPANDED broadcast swaps in the manager's
 * playlist, hands it to the service through syncServicePlaylist and redraws the list. Playback
 * changes return as local broadcasts to AudioServiceReceiver, which updates the seek bar, buttons
 * and title, but only while the service holds this activity's playlist. Service bindings and all
 * three receivers are set up in onStart and released in onStop. Binding the cache service starts
 * CacheSyncTask, which reconciles cache entries with files on disk and with the player state.
 * Context menu groups add track info, ringtone, notification or alarm sounds behind a settings and
 * storage permission flow, sharing, and cache actions.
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
import android.content.res.Resources;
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

public class Audio177904 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Managed dialog ids. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start the
     * metadata fetch, and the fetch's result ends by showing DIALOG_TRACK_INFO with the gathered
     * fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and then filled on
     * each show by onPrepareDialog; onSaveInstanceState also reads its scroll position from here.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description, saved on rotation and reapplied by a posted scrollTo;
     * showTrackInfo resets it to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog, set by showTrackInfo or restored from the saved
     * bundle; a null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so after recreation the
     * prepare step of the progress dialog can start the fetch again; cancel, failure and a result
     * all clear it.
     */
    AudioItem pendingItem;
    /**
     * Running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared against by differsFromLastBad; it is only read and saved here. Marked volatile
     * so reads see writes made from any thread.
     */
    volatile String lastBadHtml;

    /**
     * Shared by every instance; shouldShowAds asks it whether ads are enabled.
     */
    private static AndromoActivity.AdHelper adGate = new AndromoActivity.AdHelper();
    private static boolean firstLaunch = true;

    /**
     * Base of the playlist manager actions; ".LOAD", ".EXPAND" and ".SAVE" are appended to form
     * the intent actions.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX
            = "pro.holy.bible.king.james.Audio177904.PlaylistManager.action";

    /**
     * When set, the first of onServiceConnected or refreshList that has both a playlist and a
     * service plays track 0; both clear it afterwards so it fires once.
     */
    private boolean autoStartPending;
    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null until the menu is created or when refresh is
     * removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request that came before the menu existed, so onCreateOptionsMenu can
     * start it; it is saved across rotation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item, true for expandable playlists.
     */
    private boolean refreshNeeded;
    private Audio177904.CacheSyncTask cacheSyncTask;
    boolean showingTrackInfo;

    /**
     * Passed to DisplayNames.getName to build fallback share text; it stays -1 in the shown code.
     */
    int statusTrack = -1;
    private int controlsColor;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private CacheRequest pendingTask;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView statusView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private Toast toast = null;
    /**
     * Tint for active controls. applyTheme overwrites this and dimColor from the theme before the
     * controls are used; dimColor tints shuffle and repeat when their mode is off.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * Binding flags. bindRequested stops onStart from binding the player twice while a bind is in
     * flight, and onStop resets it after unbinding.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Feature switches for the context menu. onCreateItemContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean contextShareAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Whether the playlist can be expanded through the playlist manager; decides whether onStop
     * saves it and whether onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * Visibility phase of the time text, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Track to play on launch, from the AutoPlayTrack extra; -1 means none. It is consumed once by
     * whichever of onServiceConnected or refreshList runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;

    /**
     * Connection to AudioService. On connect it syncs the playlist, refreshes the controls and
     * carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service, so calls go straight to the service
            // object rather than through intents.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // The seek bar can show real progress only now that the service is known.
            updateSeekBar();

            // A paused track of this playlist shows a steady time instead of a blinking one.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.stop();
            }

            if (playlist != null && audioService != null)
            {
                // Use the service's instance when it holds the same playlist, so both share the current index.
                Playlist temp = audioService.getPlaylist();
                // An idle service with no tracks gets this activity's playlist, with autoplay off
                // so nothing starts by itself.
                if (temp == null || temp.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(temp))
                {
                    playlist = temp;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter must show the service's instance too, or the highlighted row
                    // would not follow the service's index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(temp);
                }

                // An explicit track from the launch intent wins over a plain auto start. Both are
                // cleared so neither runs again from refreshList.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Icons follow the persisted modes, not the service's own values.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; the sync task is created only once it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The sync task starts after both cache calls, so it reads the entries that result
            // from them.
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio177904_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177904.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the flag and the queued request so nothing is sent to a service that is gone.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Flips the time text between visible and invisible on each tick to show a stopped or
     * preparing state; startStatusBlink starts it and a paused state stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (statusView != null)
            {
                statusView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while playing. A position of -1 is still passed to the seek
     * bar, but the time text reads 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // Rescheduling only while playing ends the loop on pause or stop; updateSeekBar
                // posts it again when playback resumes.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item. With title "A", no artist, album "B" and year "Y" the
     * track part is "A (B, Y)"; a shareable item then gets a space and its URI appended. With no
     * title the URI alone is used. The result is always wrapped in the listening_to string, so
     * even a null item yields that string with an empty track.
     */
    private String describeTrack(AudioItem item)
    {
        String track = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean isArtist = artist != null && artist.length() > 0;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isYear = year != null && year.length() > 0;

                track = title;

                // Only the extras that are present go inside the parentheses, joined by ", " in
                // the order artist, album, year.
                if (isArtist || isAlbum || isYear)
                {
                    track = title + " (";

                    if (isArtist)
                    {
                        track += artist;
                        if (isAlbum)
                            track += ", " + album;
                        if (isYear)
                            track += ", " + year;
                    }
                    else if (isAlbum)
                    {
                        track += album;
                        if (isYear)
                            track = track + ", " + year;
                    }
                    else if (isYear)
                    {
                        track += year;
                    }

                    track += ")";
                }

                if (item.isShareable())
                {
                    if (track.length() > 0)
                        track += " ";
                    track += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    track = item.uri;
            }
        }

        return getString(R.string.listening_to, track);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // The framework caches each dialog per id until removeDialog, so views are built here once
        // and filled in onPrepareDialog.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflated without a parent because the AlertDialog hosts it.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            // Both ways of closing clear showingTrackInfo, so a later save records
                            // the dialog as closed.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // it anew and its prepare step starts a fresh fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every display, including when the framework restores a managed dialog after
        // recreation.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The fields are filled only while showingTrackInfo is set, which onCreate restores
            // from the bundle.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text;
                View heading;
                View line;

                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    String title = trackInfoTitle;
                    // A missing title falls back to a fixed string instead of an empty row.
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);
                    text.setText(title);
                }

                // Each optional section has a heading, a divider line and a text; all three show
                // only for a non-empty value and are otherwise GONE, so no blank gaps remain.
                // Album, year, status and description below follow the same pattern.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                // Stream status text, built by showTrackInfo; it is empty for non-live items,
                // which hides the section.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; before layout the text has
                        // no height and scrollTo would have no effect.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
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
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // This prepare step starts the fetch, so when the framework restores the progress
            // dialog after rotation the restored pendingItem makes the fetch run again.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams get stream metadata unless their URL equals lastBadHtml, in which
                // case empty metadata is shown at once without a network call.
                if (item.type.isLive())
                {
                    if (differsFromLastBad(item.uri))
                    {
                        // Keeps the item recorded while the task runs, so a save during the fetch
                        // can restart it.
                        pendingItem = item;

                        final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                        {
                            public void onResult(final StreamMetadata metadata)
                            {
                                // showTrackInfo posts its UI work to the handler, so this callback
                                // does not need to run on the main thread.
                                showTrackInfo(item, metadata);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                }
                else
                {
                    // Files and assets get track metadata instead; the result goes to
                    // Audio177904TrackInfoListener with this activity and the item.
                    pendingItem = item;

                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        public void onTrackInfo(TrackMetadata result)
                        {
                            // The instanceof check also filters out a null result.
                            if (result instanceof TrackMetadata)
                            {
                                TrackMetadata trackInfo = (TrackMetadata)result;
                                pendingItem = null;
                                new Audio177904TrackInfoListener(Audio177904.this, item).onTrackInfo(trackInfo);
                            }
                        }
                    };

                    // Assets are opened through the asset manager, with the playlist folder
                    // prefixed when set; folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
                    if (item.isAsset())
                    {
                        TrackInfoTask task = new TrackInfoTask(listener);
                        infoTask = task;

                        try
                        {
                            AssetFileDescriptor afd = null;

                            String fileName = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                fileName = playlist.folder + "/" + fileName;

                            afd = getAssets().openFd(fileName);

                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                // Removal and toast are posted so they run after the current
                                // prepare call returns.
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_getting_track_info));
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset items are passed to the task by URI string.
                        TrackInfoTask task = new TrackInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch, so the progress dialog is closed with
                // an error toast and the event logged.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showToast(getString(R.string.error_getting_track_info));
                        }
                    });
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Turns stream metadata into the info dialog's fields and opens it. The fetch state is cleared
     * first so a save in between no longer holds the item.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The handler was created with the activity on the main thread, so this moves dialog
            // work there from whatever thread the listener uses.
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";

                    // StreamMetadata.empty() is compared by identity, so only that exact object
                    // counts as "no metadata".
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        // The song title, when the stream reports one, goes below the item title
                        // after two line breaks; "Radio" and "Song" give "Radio", a blank line and
                        // "Song".
                        title = (metadata.getSongTitle().length() > 0) ?
                                item.title + separator + separator + metadata.getSongTitle() :
                                item.title;
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        shoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else
                    {
                        title = item.title;
                    }

                    // Artist, album and year are always empty here, so those sections stay hidden;
                    // the description comes from the item.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so the prepare step fills the fields.
                    showingTrackInfo = true;
                    Audio177904.this.showDialog(DIALOG_TRACK_INFO);

                    // The logged label depends only on whether the URL differs from lastBadHtml.
                    String result = differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Audio", "Show Track Info", result);
                }
            });
        }
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist; without a service playlist
        // the new one is handed over as is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // When the service's playlist is not this activity's, it is replaced only if it is
                // the same playlist as the new one; otherwise the service keeps its other
                // playlist.
                if (!current.matches(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept when the new list has the same item there;
                    // otherwise the item is looked up by identity, then by URI. Example: the
                    // service plays "t4" at index 3 and the new list inserts one track at the top,
                    // so index 3 holds "t3" and lookup finds "t4" at 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state so savePosition stores
                // the right state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks the path the
     * cache service gives for that name.
     */
    private boolean cachedFileExists(String name)
    {
        return cacheService != null && name != null && name.length() > 0
                && new File(cacheService.getFilePath(name)).exists();
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position and current
     * track go to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, persists it and
     * shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist temp = null;

        if (audioService != null)
            temp = audioService.getPlaylist();
        if (temp != null)
        {
            temp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only if its order differs from this activity's
                // list; when both are the same object, which onServiceConnected can arrange, this
                // keeps it from being shuffled twice.
                if (playlist == null || !temp.hasSameOrder(playlist))
                    temp.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences shared = getPrefs();
        if (shared != null)
        {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next loadShuffleMode reads the new value.
                editor.commit();
            }
        }

        // Menu choices pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE tints the button with the accent color and keeps its drawable; SEQUENTIAL resets the
     * drawable and dims it. Any other value dims it and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SHUFFLE:
                    color = accentColor;
                    break;

                case SEQUENTIAL:
                    color = dimColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the persisted mode, SEQUENTIAL when nothing is stored. Only when that gives null does
     * it fall back to the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences shared = getPrefs();
        if (shared != null)
        {
            String value = shared.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable. The final tint is accent for the two active modes and dim for OFF or anything
     * else.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;

            switch (repeatMode)
            {
                case ALL_TRACKS:
                    color = accentColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                case ONE_TRACK:
                    color = accentColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case OFF:
                    color = dimColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as loadShuffleMode for the repeat mode, with OFF as default.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences shared = getPrefs();
        if (shared != null)
        {
            String value = shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, persists it and shows
     * the message if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences shared = getPrefs();
        if (shared != null)
        {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /// True when the URL is not the one last found to be bad.
    private boolean differsFromLastBad(String url)
    {
        // A null URL counts as not differing, so it never leads to a network fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing this
     * activity's playlist. The buttons are looked up once and cached.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands this playlist to the service and sends the play action with the playlist's
        // current index, or 0 without a playlist, and player type 0.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                int track = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", track);
                intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                startService(intent);

                eventName();
                getString(R.string.Audio177904_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177904");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist the request goes to it; otherwise only the
            // local cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles from the persisted mode, not the icon, so both stay in step after rotation.
            Playlist.ShuffleMode mode = loadShuffleMode();
            String message = null;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(mode, message);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with its
            // own toast.
            String message = null;
            Playlist.RepeatMode mode = loadRepeatMode();

            switch (mode)
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            setRepeatMode(mode, message);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as both its context menu and click
     * listener; later calls only hand it the current playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio177904);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the scroll position stored by savePosition, 0 when none is stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play runs only if the service is stopped, or paused on another playlist, so it does
        // not interrupt playback that is already going. The pending values are cleared either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoStartPending = false;
            }
            else if (autoStartPending)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(0);
                autoStartPending = false;
            }
        }
    }

    /**
     * An accentColor of -1 takes the primary text color of the toolbar theme; if no toolbar theme
     * is set, the previous accent stays. The dim color is the theme's secondary text color derived
     * from the accent, or the accent itself without a toolbar theme.
     */
    private void applyTheme(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themeRes = ThemeUtils.getThemedContext(this, toolbarTheme);
                int contrastColor = ThemeUtils.getPrimaryTextColor(themeRes);
                this.accentColor = contrastColor;
            }
        }
        else
        {
            this.accentColor = accentColor;
        }
        dimColor = this.accentColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themeRes = ThemeUtils.getThemedContext(this, toolbarTheme);
            dimColor = ThemeUtils.getSecondaryTextColor(themeRes, this.accentColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.accentColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.accentColor);
    }

    /**
     * Guards most control updates and every player broadcast, so playback of another playlist does
     * not change this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String text)
    {
        // Kept so it can be saved across rotation and compared with the no_track text by
        // updateSeekBar.
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (statusView == null)
            statusView = (TextView)findViewById(R.id.time_current);
        if (statusView != null)
            statusView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Also re-finds the seek bar, since onStop drops the cached reference.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateSeekBar()
    {
        // Always looked up anew because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // The seek bar is active only while the service holds this playlist; otherwise the else
        // branch shows the idle state.
        if (seekBar != null && audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                int duration = audioService.getDuration();
                int progress;

                seekBar.setMax(duration);

                // The title is refreshed when titleView was dropped, which playTrack and onStop
                // do, or when it still shows nothing or no_track; a title from another source is
                // otherwise kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                progress = audioService.getPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                // An unknown duration of -1 is shown as 0:00.
                if (duration != -1)
                    setTotalTime(TimeFormat.format(duration));
                else
                    setTotalTime("0:00");

                // Restarts the once-a-second progress loop while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags are handled; the seek reaches the service only if it still
                    // holds this playlist, while the time text always follows the thumb.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayControls(audioService.isPlaying());
        }
        else if (seekBar != null)
        {
            // Idle state: disabled bar, zero times, the no_track title and a blinking time, with
            // rows redrawn to clear any playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startStatusBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Plays the track at a list position. The index is set on the playlist first so the adapter
     * and service see it, and a position with no adapter item returns before anything is sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        if (item == null)
        {
            return;
        }

        // Without a service nothing is sent; the index change alone remains.
        if (audioService != null)
        {
            // Hand the activity's playlist to the service before playing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
            // Starting the service makes it outlive the binding, so playback goes on after onStop
            // unbinds.
            startService(intent);

            // Makes the next seek bar update refresh the track title.
            titleView = null;
            // When not bound yet, the same intent is used to bind, and onServiceConnected then
            // updates the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Needs both the timer and the time view; the view is made visible first so blinking starts
     * from a shown state.
     */
    private void startStatusBlink()
    {
        if (blinker != null && statusView != null)
        {
            blinker.start();
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused so quick messages replace each other instead of queuing; empty text
     * shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Continues the action the storage permission was requested for. pendingRingtoneType holds
        // the list position here, because requestRingtonePermission stores its second argument,
        // the context menu's position, in it.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including denial, so a later grant does not replay an old
        // request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * index is a list position and type a RingtoneManager type. It requires mounted external
     * storage, a playlist, an existing item that is not a live stream, and for ringtones a device
     * with a phone radio; each failure shows its own toast.
     */
    private void setAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null)
            {
                if (item.type.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // The ringtone service gets the item, the playlist folder and the sound type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws, and the shown
     * callers pass only these three.
     */
    private String soundTypeName(int type)
    {
        int stringId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current track, in the activity's private preferences.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Defaults to true when there is no telephony manager; PHONE_TYPE_NONE marks a device without
     * a phone radio.
     */
    private boolean isCellularPhone()
    {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    /**
     * With the menu item present the spinner starts now; otherwise refreshSpinning records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // The local broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177904_activity_title);

        // Inflates the music controls into the stub before any control is looked up, so the
        // lookups below find them.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Views and layout manager are set up before any playlist work, because refreshList needs
        // recyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Local copy that is also true while a fetch was pending, so either dialog being restored
        // counts.
        boolean showingTrackInfo = false;

        if (savedState != null)
        {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play extra is read only on first creation, so a recreated activity does not
        // play again.
        Intent intent = getIntent();
        if (intent != null && savedState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // When the manager is idle, an expandable playlist is requested from it and arrives
        // through PlaylistManagerReceiver; otherwise the playlist is built from the resource
        // arrays with the persisted modes and shown at once.
        if (!Audio177904_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177904_track_types,
                    R.array.Audio177904_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // A restored info dialog sets the allowed age to 0; otherwise a stored playlist up
                // to 24*60*60*1000 = 86,400,000 ms old is accepted.
                long maxAge = this.showingTrackInfo || showingTrackInfo ? 0 : (24 * 60 * 60 * 1000);
                intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + ".LOAD", null, this, Audio177904_PlaylistManager.class);
                intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177904_playlist.json");
                intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio177904/playlist_513723_552196_177904";
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
                        R.array.Audio177904_track_files,
                        R.array.Audio177904_track_titles,
                        R.array.Audio177904_track_descriptions,
                        R.array.Audio177904_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = loadShuffleMode();
                withResources.repeatMode = loadRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // rotation it comes from the bundle.
            if (savedState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177904_track_types,
                        R.array.Audio177904_track_files);

            // An expansion already running shows the spinner until its broadcast arrives.
            if (Audio177904_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 derives the accent color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void onStart()
    {
        // Everything started here is released in onStop, so bindings and receivers pair up with
        // each start and stop.
        super.onStart();
        // Bind to the cache service; the cache sync task starts once it is bound
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds the player with player type 0; bindRequested keeps a bind that is still in flight
        // from being repeated.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null, and onStop unregisters and nulls them, so each
        // start registers each once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Shows the idle state until the service connects; onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void loadAds()
    {
        super.loadAds();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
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
        // The list position is saved on every pause so it survives however the activity ends.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Unbind the cache service
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // An expandable playlist is handed back to the manager for saving unless the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio177904_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelled because the cache service it reads was just unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // Stops any metadata fetch so its result does not reach a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys here mirror those read in onCreate; the pending item is written only when a fetch
        // is running.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the info dialog is open;
        // otherwise the bundle key stays absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with its icon when allowed, and removed
        // otherwise.
        if (shareAllowed)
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

        // The refresh item is kept only for playlists that need it, and a spinner request made
        // before the menu existed is applied now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the persisted shuffle and repeat modes, so the
        // menu agrees with the icons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                item = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int itemId = R.id.repeat_mode_off;
                switch (loadRepeatMode())
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;

        // Saves the list position before expanding, so refreshList can scroll back once the new
        // playlist arrives.
        if (itemId == R.id.refresh)
        {
            savePosition();

            expandPlaylist();

            handled = true;
            eventName();
            getString(R.string.Audio177904_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio177904");
            Analytics.logEvent("Audio", "Refresh", null);
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            // Repeat choices apply only with a playlist and pass no message, so no toast appears.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (itemId == R.id.share)
        {
            // Share text comes first from the service's now-playing text plus the current URI if
            // shareable, then from the playlist's current item, then from a fallback name.
            String track = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0)
                {
                    // The no_track placeholder is never shared as a title.
                    if (!title.equals(getString(R.string.no_track)))
                        track = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isShareable())
                {
                    if (track.length() > 0)
                        track += " ";
                    track += current.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem current = playlist.getCurrentItem();
                track = describeTrack(current);
            }
            if (track.length() == 0)
            {
                track = getString(R.string.listening_to, DisplayNames.getName(this, statusTrack));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, track);

            startActivity(intent);

            handled = true;
        }

        // Items not handled here go to the base activity; its false result is passed on.
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    /**
     * The group id encodes the action and the item id the list position: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (contextShareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Items without an id are left to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 is the track info entry and goes to the last branch.
        if (groupId != 6)
        {
            Intent intent = null;
            boolean changed = false;

            groups:
            switch (groupId)
            {
                case 1:
                    if (ringtoneAllowed)
                    {
                        // Writing system settings must be allowed first; the position travels as
                        // the second argument through requestWriteSettings or
                        // requestRingtonePermission.
                        if (canWriteSettings())
                            requestRingtonePermission(REQUEST_SET_RINGTONE, itemId);
                        else
                            requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION, itemId);
                        else
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, itemId);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(REQUEST_SET_ALARM, itemId);
                        else
                            requestWriteSettings(REQUEST_SET_ALARM, itemId);
                        return true;
                    }
                    break;

                case 4:
                    if (contextShareAllowed)
                    {
                        // Shares the selected item's description as plain text; a missing playlist
                        // or item shows a toast.
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null)
                            {
                                String track = describeTrack(selected);
                                String text = track.length() == 0
                                        ? getString(R.string.listening_to, DisplayNames.getName(this, statusTrack))
                                        : track;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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

                default:
                {
                    // The cache and playback groups 11 to 19. A plain break leaves only this inner
                    // switch and goes on to log a Play event; break groups leaves the outer switch
                    // too and skips the logging.
                    switch (groupId)
                    {
                        // Download, then play: a PendingIntent that plays this position, with the
                        // playlist id, manager prefix, title and a second PendingIntent that loads
                        // the playlist, is handed to the cache download. Live or non-cacheable
                        // items are skipped.
                        case 11:
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null && selected.isCacheable() && !selected.type.isLive())
                                {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes, so one created for a later download does not
                                    // reuse an earlier one's extras.
                                    int requestCode = RequestCodes.next();
                                    Playlist current = playlist;
                                    String title = selected.title;
                                    Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                                    if (current != null)
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", current.id);
                                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio177904_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty())
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                                    Intent loadIntent = Audio177904_PlaylistManager.createLoadIntent(this,
                                            "Audio177904_playlist.json");
                                    playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (service != null)
                                    {
                                        // A bound cache service downloads directly; otherwise the
                                        // same request is sent to it as a DOWNLOAD intent with
                                        // autoplay on.
                                        if (cacheService != null)
                                        {
                                            cacheService.download(selected.uri, false, true, service);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT",
                                                service);
                                        startService(downloadIntent);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break groups;

                        // Download only: bound service call, or a DOWNLOAD intent with autoplay
                        // off.
                        case 12:
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null && selected.isCacheable() && !selected.type.isLive())
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.downloadFile(selected.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent(
                                            "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            break groups;

                        // Cancelling needs the bound service; there is no intent form here.
                        case 13:
                            if (playlist != null && cacheService != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null)
                                {
                                    cacheService.cancelDownload(selected.uri);
                                    return true;
                                }
                            }
                            break groups;

                        case 14:
                        case 15:
                            playTrack(itemId);
                            break;

                        // Pause and stop act only when this position is the current track of the
                        // playlist the service holds.
                        case 16:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                            break groups;

                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                            break groups;

                        // Restart: the current track seeks to 0 and its saved progress is reset;
                        // any other track only has its saved progress reset, which needs the cache
                        // service. Rows are redrawn when something changed.
                        case 18:
                            if (audioService != null && playlist != null)
                            {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null)
                                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                else if (cacheService != null)
                                {
                                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                    changed = true;
                                }

                                if (changed)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;

                        // Deletes the cached file, through the bound service or by a DELETE
                        // intent.
                        case 19:
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.deleteFile(selected.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent(
                                            "pro.holy.bible.king.james.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            break groups;

                        default:
                            return super.onContextItemSelected(item);
                    }

                    eventName();
                    getString(R.string.Audio177904_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177904");
                    return true;
                }
            }
        }
        else if (playlist != null)
        {
            // Records the item and shows the progress dialog, whose prepare step starts the fetch.
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null)
            {
                selected.type.isLive();
                pendingItem = selected;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }

        return true;
    }

    /**
     * Before API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Request waiting for a permission or settings result; -1 means none. REQUEST_WRITE_SETTINGS
     * marks the settings screen's result in onActivityResult.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Asks the user first; yes opens the system screen to manage write settings for this package,
     * and the flow continues in onActivityResult. No or cancel drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int type)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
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

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Request codes for the three sound types; they match context menu groups 1 to 3.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Asks for storage permission when it is missing, after a rationale dialog if the platform
     * asks for one; the grant arrives in onRequestPermissionsResult. With permission already
     * granted it sets the sound at once and clears the pending values.
     */
    private void requestRingtonePermission(int requestCode, int type)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio177904.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setAsSound(type, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The outcome is decided by re-checking canWriteSettings, not by resultCode; when allowed,
        // the storage permission step follows with the remembered values.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads resume on restart only for expandable playlists.
        if (playlistExpandable)
            AdManager.resume();
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterward. An
     * empty expander with the key, modes and owner class is set as the manager's current playlist
     * before the intent is sent. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + ".EXPAND",
                null, getApplicationContext(), Audio177904_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio177904/playlist_513723_552196_177904";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio177904_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio177904_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio177904_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177904_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177904_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177904_playlist.json");
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The playlist is passed through the static setCurrentPlaylist rather than the intent, and the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + ".SAVE",
                null, this, Audio177904_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
                "Audio177904_playlist.json");
        Audio177904_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingThisPlaylist())
                return;

            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Paused shows play and a steady time; Playing refreshes the seek bar, which
                    // restarts the progress loop; Preparing shows the service's title, resets the
                    // time and blinks.
                    case Paused:
                    {
                        updatePlayControls(false);

                        if (blinker != null)
                            blinker.stop();
                        break;
                    }

                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayControls(true);

                        startStatusBlink();
                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);

                        startStatusBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped resets progress and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                    {
                        resetSeekBar();

                        updatePlayControls(false);

                        startStatusBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing mark follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; when the service is stopped and a title is shown,
                // the title is blanked instead.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                // Error messages take the title slot; a missing message leaves the title
                // unchanged.
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service is idle or on the same playlist is decided before the swap,
                // against the old playlist.
                boolean serviceIsPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager's playlist replaces the current one, with the persisted repeat and
                // shuffle modes taking precedence over the loaded ones.
                Playlist temp = Audio177904_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    // The service receives the new instance only if it was idle or already on this
                    // playlist.
                    if (serviceIsPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.stop();
                        }
                    }
                }
            }
            else if ("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No stored playlist could be loaded, so it is built anew from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same swap as for a load, but without a save here; the expand request already
                // asked the manager to save.
                boolean serviceIsPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist temp = Audio177904_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (serviceIsPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist.
                stopRefreshSpinner();
            }
            else if ("pro.holy.bible.king.james.Audio177904.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expansion error affects this screen, by stopping the spinner;
                        // load and save errors are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Audio177904_activity_title);
    }

    /// Returns the activity class names.
    @Override
    public String[] getActivityClasses()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean shouldShowAds()
    {
        // Ads are shown only when the shared gate allows them for the given key.
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * When the user selects an item from the list, start playing it.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        eventName();
        getString(R.string.Audio177904_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177904");
    }

    @Override
    protected void applyColors(int backgroundColor, int accentColor)
    {
        // A background color of -1 leaves the controls' background alone; the accent is passed on,
        // where -1 means derive it from the toolbar theme.
        if (backgroundColor != -1)
        {
            this.controlsColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.controlsColor);
        }

        applyTheme(accentColor);
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the background work reads this activity's playlist, cache service
         * and audio service through it.
         */
        Audio177904 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // Queued items start downloading only on Wi-Fi.
                boolean downloadAllowed = NetworkUtils.isWifiConnected();
                if (activity.audioService != null)
                {
                    // Outside this playlist the comparison item is AudioItem.empty(), so no entry
                    // counts as current.
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry flagged downloaded whose file is gone is unflagged; an
                                // entry in the DOWNLOADED state without the flag gets the flag if
                                // the file exists, or is reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    // Downloaded entries whose file is gone are unmarked.
                                    if (!activity.cachedFileExists(url))
                                    {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.cachedFileExists(url))
                                        activity.cacheService.setItemDownloaded(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // Entries marked playing or streaming that are not the service's
                                // current item of this playlist become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other service state leaves the
                            // entry as it is.
                            if (playingThis && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (activity.cachedFileExists(url))
                                        continue;
                                    activity.cacheService.setItemDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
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
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The flag tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
