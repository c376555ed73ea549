/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a list, and controls
 * playback through a bound audio service, while a bound cache service tracks downloaded copies of
 * tracks. In onStart the activity binds both services and registers local broadcast receivers. The
 * service connections then reconcile the activity's playlist with the service's, start any pending
 * auto-play, and launch a background pass that brings cache entries in line with files on disk and
 * with the current playback. Broadcasts from the playlist manager replace the playlist, and
 * broadcasts from the audio service update the title, seek bar and play/pause buttons. Shuffle and
 * repeat modes live in shared preferences and are reapplied whenever a playlist is built or
 * loaded; onStop saves an expandable playlist, cancels the cache pass, unbinds and unregisters.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * Acts as click listener for the transport controls and as the adapter's item-click and
 * context-menu callback, so list rows and buttons all route into the playback and cache methods
 * below.
 */
public class Audio178016 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Reconciles each playlist entry known to the cache service with the file on disk and, when
     * the audio service is bound, with its live playback state. It runs off the UI thread, returns
     * a Boolean that says whether any entry was changed, and onPostExecute redraws the list only
     * in that case. It is started from cacheConnection once the cache file has been merged, and
     * cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            // Set whenever an entry's downloaded flag or status is written, so an unchanged cache
            // causes no list redraw.
            boolean flag = false;
            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if(activity.playlist != null && activity.cacheService != null)
            {
                // The network check is taken once for the whole pass, so a network change
                // during the loop is not seen until the next run.
                boolean networkConnected = NetworkUtils.isConnected();
                // With the audio service bound, the loop also mirrors play, pause and stream state
                // into the cache; the else branch further down only fixes the downloaded flag.
                if(activity.audioService != null)
                {
                    // flag3 tells whether the service holds this activity's playlist; only then
                    // can the service's current item match a row, otherwise AudioItem.empty() is
                    // what each row is compared against.
                    boolean flag3 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioitem;
                    if(flag3)
                        audioitem = activity.audioService.getCurrentItem();
                    else
                        audioitem = AudioItem.empty();
                    int i = activity.playlist.size();
                    flag = false;
                    // Checking isCancelled on every iteration lets the cancel in onStop end the
                    // pass between entries instead of after the whole list.
                    for(int j = 0; j < i && !isCancelled(); j++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(j);
                        if(audioitem1 != null)
                        {
                            String s_1 = audioitem1.uri;
                            boolean flag4 = audioitem1.isSameAs(audioitem);
                            // isCached is tested first so getItem is only asked for entries the
                            // cache service knows about.
                            if(activity.cacheService.isCached(s_1))
                            {
                                CacheItem cacheitem = activity.cacheService.getItem(s_1);
                                // An entry is either flagged downloaded or carries the DOWNLOADED
                                // state; each case is checked against the disk so flag and file
                                // stay in agreement.
                                if(cacheitem.downloaded)
                                {
                                    // An entry marked downloaded whose file is missing loses its
                                    // downloaded mark.
                                    if(!activity.isCachedFileExisting(s_1))
                                    {
                                        activity.cacheService.setItemDownloaded(s_1, false);
                                        flag = true;
                                    }
                                } else
                                if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(activity.isCachedFileExisting(s_1))
                                        activity.cacheService.setItemDownloaded(s_1, true);
                                    else
                                        activity.cacheService.setItemStatus(s_1, CacheItem.CacheState.NONE);
                                    flag = true;
                                }
                                // After the disk check, a QUEUED entry starts downloading when the
                                // network was up at the start of the pass and the item is
                                // cacheable and not live. A PLAYING or STREAMING entry that is not
                                // the service's current item is set to STOPPED, so a row left
                                // marked as playing by an earlier track stops showing that way.
                                CacheItem.CacheState cachestate = cacheitem.state;
                                if(networkConnected && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioitem1.isCacheable() && !audioitem1.type.isLive())
                                        activity.cacheService.downloadFile(audioitem1.uri);
                                } else
                                if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag3 || !flag4))
                                {
                                    activity.cacheService.setItemStatus(s_1, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // For the row the service is on, the status is set to STREAMING or
                            // PLAYING while playing, PAUSED while paused. If the service is
                            // neither playing nor paused, continue leaves the status and the
                            // change flag untouched.
                            if(flag3 && flag4)
                            {
                                AudioCacheService audiocacheservice;
                                CacheItem.CacheState cachestate1;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        audiocacheservice = activity.cacheService;
                                        cachestate1 = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        audiocacheservice = activity.cacheService;
                                        cachestate1 = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    audiocacheservice = activity.cacheService;
                                    cachestate1 = CacheItem.CacheState.PAUSED;
                                }
                                audiocacheservice.setItemStatus(s_1, cachestate1);
                                flag = true;
                            }
                        }
                    }
                } else
                {
                    // Same pass without playback mirroring: only the downloaded flag and
                    // DOWNLOADED state are reconciled with the disk.
                    int i = activity.playlist.size();
                    flag = false;
                    for(int j = 0; j < i && !isCancelled(); j++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(j);
                        if(audioitem != null)
                        {
                            String s_1 = audioitem.uri;
                            if(activity.cacheService.isCached(s_1))
                            {
                                CacheItem cacheitem = activity.cacheService.getItem(s_1);
                                if(cacheitem.downloaded)
                                {
                                    // Flag and file agree, so the entry is skipped without marking
                                    // a change.
                                    if(activity.isCachedFileExisting(s_1))
                                        continue;
                                    activity.cacheService.setItemDownloaded(s_1, false);
                                } else
                                {
                                    // Entries that are neither flagged nor in DOWNLOADED state
                                    // need no disk check.
                                    if(cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(activity.isCachedFileExisting(s_1))
                                        activity.cacheService.setItemDownloaded(s_1, true);
                                    else
                                        activity.cacheService.setItemStatus(s_1, CacheItem.CacheState.NONE);
                                }
                                flag = true;
                            }
                        }
                    }
                }
            }
            // Returned boxed because the raw AsyncTask signature works with Object.
            return new Boolean(flag);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list alone,
            // and a missing RecyclerView or adapter skips the redraw.
            Boolean changed = (Boolean)obj;
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The activity whose playlist, cache service and audio service the pass reads and writes.
         */
        Audio178016 activity;

        CacheSyncTask(Audio178016 audioplaylist)
        {
            activity = audioplaylist;
        }
    }

    private static boolean firstRun = true;

    /**
     * Shared across instances; shouldShowAds asks it whether ads are enabled for this activity.
     */
    private static AndromoActivity.AdHelper adGate = new AndromoActivity.AdHelper();

    /**
     * Background colour of the music controls bar, set by applyColors when a colour other than -1
     * is given.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitleText. It is compared with the no_track string to decide
     * whether a title may be replaced, and it is saved and restored across recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache reconciliation pass; replaced on each cache-service connection and cancelled
     * and dropped in onStop.
     */
    private Audio178016.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied when
     * the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog
     * renders them, and the instance-state bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). When restored from the
     * bundle, onCreate treats the dialog as still showing.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose uri equals this value is not fetched again and is shown with empty
     * metadata. volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastInvalidHtml;
    /**
     * Whether the playlist comes from the playlist manager service rather than straight from
     * resources; it decides whether onStop saves the playlist and onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and playlist are ready; consumed by the service
     * connection or refreshPlaylistView.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item; null until the options menu is created or when refreshing is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner is asked for before the menu exists, so onCreateOptionsMenu can start
     * it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown by this activity. It may become the same instance the service holds after the
     * service connection adopts it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to DisplayNames.getName to build share text when no other text is available.
     */
    int currentIndex = -1;
    /**
     * Pending ringtone request kept across the permission dialogs. 1, 2 and 3 mean ringtone,
     * notification and alarm, and the same number is used as the permission request code. -1 in
     * both fields means no request is pending.
     */
    private int requestType = -1;
    private int requestTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values until applyThemeColors assigns them. With -1 passed and no toolbar theme
     * attribute, activeColor keeps this value and inactiveColor copies it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding marks a bind call already issued, so onStart does not bind the audio service
     * twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; showTrackInfo and
     * the fetch error paths post through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; read only on a fresh
     * start and cleared once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Takes the service object from the binder, then refreshes the controls and starts the
            // time blink if the service is paused on this playlist.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startTimeBlink();
            // Playlist reconciliation: when the service already holds a non-empty playlist that is
            // the same as ours, the activity adopts the service's instance so both edit one
            // object. When the service holds none or an empty one, it is given ours. A different
            // non-empty playlist in the service is left untouched.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending auto-play runs once the service is known; an explicit track index wins
                // over autoPlayFirst, and both requests are cleared once used.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else
                if(autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are recoloured from the stored modes after the connection, because
            // applyThemeColors in onCreate painted them with the inactive colour.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // After switching the cache service to the shared cache file, this activity's own
            // cache file is merged into it, and only then is the reconciliation pass started so it
            // sees the merged entries.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio178016_cache.dat");
            cacheSyncTask = new CacheSyncTask(Audio178016.this);
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // A disconnect drops any pending load request along with the bound flag.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick sets visibility from blinkVisible and then flips it, so the current time
            // alternates between shown and hidden while the blinker runs.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position and posts itself again one second
     * later while the service is playing; once playback stops, the next tick does not reschedule.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(Audio178016.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the text wrapped in the listening_to string for sharing. With a title, any non-empty
     * album, artist and year follow in parentheses, separated by commas: title "Intro", album "A",
     * year "2000" gives "Intro (A, 2000)". A shareable item also gets its uri appended after a
     * space. With no title the uri alone is used; with neither, an empty string is wrapped.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String text = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title == null || title.length() <= 0)
            {
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    text = audioitem.uri;
            } else
            {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if(hasAlbum || hasArtist || hasYear)
                {
                    title = (new StringBuilder()).append(title).append(" (").toString();
                    if(hasAlbum)
                    {
                        title = (new StringBuilder()).append(title).append(album).toString();
                        if(hasArtist)
                            title = (new StringBuilder()).append(title).append(", ").append(artist).toString();
                        if(hasYear)
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                    } else
                    if(hasArtist)
                    {
                        title = (new StringBuilder()).append(title).append(artist).toString();
                        if(hasYear)
                            title = (new StringBuilder()).append(title).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        title = (new StringBuilder()).append(title).append(year).toString();
                    title = (new StringBuilder()).append(title).append(")").toString();
                }
                text = title;
                if(audioitem.isShareable())
                {
                    text = title;
                    if(title.length() > 0)
                        text = title + " ";
                    text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                }
            }
        }
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.yes, onclicklistener).setNegativeButton(android.R.string.no, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Clears the fetch task and item first, then on the UI thread removes the progress dialog (id
     * 3), fills the info fields and shows the info dialog (id 2). With metadata, the stream's song
     * title follows the item title after a blank line, and status, listener counts, peak, maximum
     * and bitrate form the stream section. Artist, album and year are always cleared, so those
     * sections stay hidden. The analytics label depends on whether the uri was recorded as
     * invalid.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(uiHandler != null)
            uiHandler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    String shoutcast = "";
                    // A null value or one identical to what StreamMetadata.empty() returns counts
                    // as no metadata, leaving only the item title and an empty stream section.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = (new StringBuilder()).append(item.title)
                                .append(lineSeparator).append(lineSeparator).append(metadata.getSongTitle())
                                .toString();
                        else
                            trackInfoTitle = item.title;

                        shoutcast = (new StringBuilder())
                            .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_current_listeners, new Object[] {
                                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                            }))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(metadata.peakListeners)
                        }))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(metadata.maxListeners)
                        }))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(metadata.bitrate)
                        })).toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info", isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * Recolours the shuffle button from the mode: SHUFFLE uses the active colour, SEQUENTIAL and
     * anything else reset the drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            int color;
            switch(mode)
            {
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;

                shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                color = activeColor;
                shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }

    }

    /**
     * Applies the mode to the activity's playlist and then to the service's. The service's
     * playlist is shuffled only when its order differs from the activity's freshly shuffled one,
     * or when the activity has no playlist. The mode is stored under PLAYLIST_MODE, and a toast
     * appears only for a non-empty message, so the menu path, which passes null, changes modes
     * silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffleService;
                if(playlist != null)
                    shuffleService = !servicePlaylist.hasSameOrder(playlist);
                else
                    shuffleService = true;
                if(shuffleService)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sharedpreferences = getSettingsPrefs();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active colour. An unmatched mode returns early
     * after applying the inactive filter itself.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            int color = 0;
            switch(mode)
            {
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
                    color = activeColor;
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio178016.this, R.attr.colorPrimary));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode before the playlist, then the mode is stored under REPEAT_MODE so
     * getSavedRepeatMode returns it on later reads and after restart.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences sharedpreferences = getSettingsPrefs();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist. The buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if(playing && isPlayingCurrentPlaylist())
            showPause = true;
        else
            showPause = false;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False for a null uri or for the uri last recorded as invalid; live items with such a uri
     * skip the network fetch.
     */
    private boolean isNewTrackHtml(String uri)
    {
        return uri != null && !uri.equals(lastInvalidHtml);
    }

    /**
     * False without a bound cache service or for an empty name; otherwise checks that the path the
     * cache service gives for that uri exists.
     */
    boolean isCachedFileExisting(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && (new File(cacheService.getFilePath(fileName))).exists();
    }

    /**
     * Stores the request, then checks the storage permission. When it is missing, either a
     * rationale dialog or a direct permission request is shown, with soundType as the request code
     * so onRequestPermissionsResult can tell the three kinds apart. For example, an alarm for
     * track 4 stores 3 and 4, and a granted result with code 3 calls setAsSound(4, TYPE_ALARM).
     * With permission already held, the sound is set at once and the request cleared.
     */
    private void setRingtoneWithPermission(int soundType, int trackIndex)
    {
        requestType = soundType;
        requestTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // requestType still holds the soundType stored above, so the
                                // result arrives with the matching code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio178016.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, requestType);


                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing the rationale drops the pending request,
                                // so a later permission result does not act on it.
                                requestType = -1;
                                requestTrackIndex = -1;
                            break;

                            default:
                                requestType = -1;
                                requestTrackIndex = -1;
                            break;
                        }


                    }
                };
                android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        requestType = -1;
                        requestTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onclicklistener, oncancellistener);
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, soundType);
            }
            // Returns with the request still stored; the permission callback uses and clears it.
            return;
        }
        switch(soundType)
        {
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
        requestType = -1;
        requestTrackIndex = -1;
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing behind it.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * On the positive button, opens the system screen for this package's write-settings access
     * with request code 50. onActivityResult then checks the access again and resumes through
     * setRingtoneWithPermission with the stored type and index.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        requestType = soundType;
        requestTrackIndex = trackIndex;
        android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    requestType = -1;
                    requestTrackIndex = -1;
                    break;

                default:
                    requestType = -1;
                    requestTrackIndex = -1;
                    break;
                }
            }
        };
        android.content.DialogInterface.OnCancelListener oncancellistener = new android.content.DialogInterface.OnCancelListener()
        {

            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                requestType = -1;
                requestTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onclicklistener, oncancellistener);
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * A colour of -1 takes the primary text colour of the toolbar theme, when there is one. The
     * inactive colour is the theme's secondary text colour derived from the active one. Play,
     * pause, prev, next, title and times get the active colour; shuffle and repeat get the
     * inactive one until updateModeIcons paints them by mode.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Runs its checks in order, toasting and returning on the first failure: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and telephony
     * present when a ringtone is asked for. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType)
    {
        if(!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getSoundTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioitem;
        if(playlist.isValidIndex(index))
            audioitem = playlist.getItem(index);
        else
            audioitem = null;
        if(audioitem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioitem.type.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                    getSoundTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioitem);
        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Plays the track at that index: it sets the current index, hands the playlist to the service and
     * starts playback through an intent. Nothing is played if the adapter has no item there or the
     * service is not bound.
     */
    private void playTrackAt(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);

        // The item is read from the adapter, so an index the list cannot show starts nothing even
        // though the playlist's current index was already moved.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem;
        if(playlistAdapter != null)
            audioitem = playlistAdapter.getItem(index);
        else
            audioitem = null;
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The same play intent both starts the service and, when not yet bound, binds it. The
            // track title view is dropped so refreshPlaybackState treats the title as unset and
            // takes the service's now-playing text.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlaybackState();
            }
        }
    }

    private void setTrackTitleText(String text)
    {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Every shown caller passes one of the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        switch(soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());
        }
        return getString(nameId);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built from the key, load mode, stored modes and owner class to the
     * manager through its static setter, then sends EXPAND with the track resource arrays and the
     * file name to save to. The result comes back as a PLAYLIST_EXPANDED broadcast, which ends the
     * spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio178016.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178016_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio178016/playlist_513723_552196_178016";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio178016_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178016_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178016_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178016_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178016_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178016_playlist.json");
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps the playlist into it, then scrolls to
     * the position saved by saveListPosition. Pending auto-play fires only when the service is
     * stopped, or paused on a different playlist, so playback already running is not interrupted.
     * Either way the request is consumed.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178016));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null) {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null)
        if(autoPlayTrack >= 0)
        {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayFirst = false;
        } else
        if(autoPlayFirst)
        {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                playTrackAt(0);
            autoPlayFirst = false;
        }
    }

    /**
     * Named shared preferences hold the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The stored name defaults to OFF, so the fallbacks to the playlist, the service and OFF apply
     * only when no preferences object is returned. A stored string that is not a RepeatMode name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences sharedpreferences = getSettingsPrefs();
        Playlist.RepeatMode repeatMode;
        Playlist.RepeatMode storedMode;
        if(sharedpreferences != null)
            storedMode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            storedMode = null;
        repeatMode = storedMode;
        if(storedMode == null)
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf
     * throws on a stored string that is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences sharedpreferences = getSettingsPrefs();
        Playlist.ShuffleMode shuffleMode;
        Playlist.ShuffleMode storedMode;
        if(sharedpreferences != null)
            storedMode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            storedMode = null;
        shuffleMode = storedMode;
        if(storedMode == null)
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible and the call returns
     * -1. With a playlist, its player state and current index are saved too.
     */
    private void saveListPosition()
    {
        if(layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
                firstVisible = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startTimeBlink()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * True whenever the service holds a playlist the same as the activity's, whatever the
     * service's playback state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playing;
        if(audioService != null && playlist != null)
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        else
            playing = false;
        return playing;
    }

    /**
     * Before Android M write-settings access needs no runtime grant, so true is returned without
     * asking.
     */
    private boolean canWriteSystemSettings()
    {
        boolean canWrite = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE yields false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no refresh item yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner()
    {
        boolean startWhenReady;
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else
        {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Also cancels a deferred spinner request.
     */
    private void stopRefreshSpinner()
    {
        if(refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops it. When the service holds this
     * playlist, the bar is enabled and set to duration and position, the times are shown, and the
     * one-second updater starts if playing. A user seek listener is installed and the buttons
     * follow the play state. Otherwise the bar is disabled, times reset to 0:00, the title becomes
     * no_track, the blink stops and the list is redrawn.
     */
    private void refreshPlaybackState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()){
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is only used when no title is set or it still shows
                    // no_track, so an error message or stream text already displayed is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    String currentTime = "0:00";
                    int time = audioService.getPosition();
                    // -1 from the service means no known position or duration, shown as 0:00.
                    if(time != -1)
                    {
                        seekBar.setProgress(time);
                        currentTime = TimeFormat.format(time);
                    } else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    time = audioService.getDuration();
                    String totalTime = "0:00";
                    if(time != -1)
                        totalTime = TimeFormat.format(time);
                    setTotalTimeText(totalTime);
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service, and only when it plays this playlist;
                        // the time label follows the thumb either way.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }


                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

        }

    }

    /**
     * The playlist reaches the manager through its static setter before the SAVE intent names the
     * file, so the service saves the current object.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio178016.PlaylistManager.action.SAVE", null, this, Audio178016_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178016_playlist.json");
        Audio178016_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs a time view to restore; it always ends visible so a stop during the hidden phase does
     * not leave the time hidden.
     */
    private void stopTimeBlink()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the position of the playing track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist activePlaylist = audioService.getPlaylist();
            if(activePlaylist != null)
            {
                // Playlist.prepare runs before the service's playlist is compared with the
                // activity's previous one.
                Playlist.prepare();
                // When the service's playlist does not match the activity's previous one, the new
                // list replaces it only if it is the same playlist; otherwise the service is left
                // as is. The current position is kept by index when the new list has the service's
                // current item there, or else looked up by item and then by uri. Example: the
                // service is on index 3 playing X, and the new list has X at 5, so index 5 becomes
                // current.
                if(!activePlaylist.matches(playlist))
                {
                    if(!activePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int curIndex = activePlaylist.getCurrentIndex();
                    if(curIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(curIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            curIndex = newPlaylist.indexOf(audioitem);
                            if(curIndex == -1)
                                curIndex = newPlaylist.indexOfUri(audioitem.uri);
                        } else
                        {
                            curIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(curIndex))
                        newPlaylist.setCurrentIndex(curIndex);
                }
                // The new list takes over the service's playback state, so rows show playing or
                // paused correctly after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * background is the bar background colour and foreground the control colour; -1 for
     * background keeps the background, and -1 for foreground uses the theme colour.
     */
    @Override
    protected final void applyColors(int background, int foreground)
    {
        // Only a real colour repaints the controls bar; the foreground goes to applyThemeColors,
        // which treats -1 as the theme colour.
        if(background != -1)
        {
            controlsColor = background;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null)
                linearLayout.setBackgroundColor(controlsColor);
        }
        applyThemeColors(foreground);
    }

    /**
     * Each entry's item id is the playlist position and its group id names the action, so
     * onContextItemSelected can find the item. Track info needs a non-null item; the ringtone
     * entry also needs telephony; the others depend on their capability flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if(audioitem != null) {
                contextMenu.setHeaderTitle(audioitem.title);
                contextMenu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(canSetRingtone && hasTelephony())
                contextMenu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if(canSetNotification)
                contextMenu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if(canSetAlarm)
                contextMenu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if(canShare)
                contextMenu.add(SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Negative positions are ignored; otherwise the row is played and a Play analytics event is
     * logged.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0)
            return;
        playTrackAt(position);
        getAnalyticsEvent();
        getString(R.string.Audio178016_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio178016");
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio178016_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Request 50 comes back from the write-settings screen. With access now granted and a request
     * pending, the ringtone flow resumes and its storage-permission check runs next; without
     * access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
        {
            boolean canWrite = canWriteSystemSettings();
            if(canWrite)
            {
                if(requestType != -1 && requestTrackIndex != -1)
                    setRingtoneWithPermission(requestType, requestTrackIndex);
            } else
            {
                requestType = -1;
                requestTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the control's id. Play hands the playlist to the service and starts at the
     * playlist's current index (0 with no playlist). Prev and next go through the service when it
     * holds this playlist; otherwise only the playlist's position moves and the list redraws, with
     * no playback. Shuffle toggles between the two modes and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            Playlist.RepeatMode repeatMode;
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getString(R.string.Audio178016_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio178016");
                }
            } else
            if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else
            if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else
            if(id == R.id.prev)
            {
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.indicator_shuffle)
            {
                if(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if(id == R.id.indicator_repeat)
            {
                repeatMode = getSavedRepeatMode();
                switch(repeatMode)
                {
                default:
                    break;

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

            }
        }
    }

    /**
     * Item id -1 is passed to the superclass. Track info stores the item and shows the progress
     * dialog, whose onPrepareDialog starts the fetch. Ringtone, notification and alarm check
     * write-settings access first and then storage permission. Share builds a SEND intent. Groups
     * 11 to 19 run cache and playback actions on the row's uri. Only groups 14 and 15 break out to
     * log a Play event; every other handled case returns true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(menuitem);

        int groupId = menuitem.getGroupId();
        // Shown only for a non-null item; the dialog then runs through onPrepareDialog with id 3.
        if(groupId == TRACK_INFO)
        {
            if(playlist != null) {
                AudioItem audioitem = playlist.getItem(itemId);
                if(audioitem != null) {
                    audioitem.type.isLive();
                    trackInfoItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch(groupId)
        {
            case RINGTONE:
                if(canSetRingtone)
                {
                    if(canWriteSystemSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case NOTIFICATION:
                if(canSetNotification)
                {
                    if(canWriteSystemSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case ALARM:
                if(canSetAlarm)
                {
                    if(canWriteSystemSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case SHARE:
                if(canShare)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if(audioitem != null)
                        {
                            String shareText = buildNowPlayingText(audioitem);
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, new Object[] {
                                    DisplayNames.getName(Audio178016.this, currentIndex)
                                });
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Builds a play intent carrying the track index, playlist id, manager prefix, title
            // and a pending load intent, then wraps it in a PendingIntent that the cache service
            // fires once the download finishes. Each PendingIntent gets a fresh code from
            // RequestCodes.next so different requests are not merged into one. Without a bound
            // cache service the same request goes out as a DOWNLOAD intent.
            case 11: // download and play
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null && audioitem.isCacheable() && !audioitem.type.isLive())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, Audio178016.this, AudioService.class);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                        {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178016_PlaylistManager.Broadcast_ActionPrefix());
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                        Intent loadIntent = Audio178016_PlaylistManager.createLoadIntent(Audio178016.this, "Audio178016_playlist.json");
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio178016.this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(Audio178016.this, requestCode, playIntent, 0);
                        if(pendingintent == null)
                        {
                            Toast.makeText(Audio178016.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if(cacheService != null)
                        {
                            cacheService.download(audioitem.uri, false, true, pendingintent);
                        } else
                        {
                            Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            // Queues a download for a cacheable, non-live item, directly through the bound cache
            // service or else through a DOWNLOAD intent without autoplay.
            case 12: // download
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null && audioitem.isCacheable() && !audioitem.type.isLive())
                    {
                        if(cacheService != null)
                        {
                            cacheService.downloadFile(audioitem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioitem.uri);
                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13: // cancel download
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null) {
                        cacheService.cancelDownload(audioitem.uri);
                        return true;
                    }
                }
                return true;
            case 14: // play
            case 15:
                playTrackAt(itemId);
                break;
            case 16: // pause
                // Pause and stop act only on the row the service is currently on within this
                // playlist; other rows are ignored.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio178016.this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17: // stop
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio178016.this, audioService.getClass()));
                    return true;
                }
                return true;
            // For the service's current row the service seeks to 0 and the cached progress is
            // reset; for any other row only the cached progress is reset, which needs the cache
            // service. The list redraws when anything was reset.
            case 18: // rewind
                if(audioService != null && playlist != null)
                {
                    boolean reset = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else
                    if(cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if(reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19: // delete download
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if(audioitem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteFile(audioitem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioitem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuitem);
        }
        getAnalyticsEvent();
        getString(R.string.Audio178016_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio178016");
        return true;
    }

    /**
     * Inflates the controls into the view stub, wires the buttons, sets up the list and restores
     * the saved state. Auto-play is read from the intent only on a fresh start. When the manager
     * is not already loading, an expandable playlist is requested with a LOAD intent and arrives
     * by broadcast, while a fixed one is built from resources and shown at once. When a load is
     * already running, the flags are recomputed on a fresh start and the spinner resumes if the
     * manager is expanding.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio178016_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if(view == null)
                viewStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null)
            imageButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;
        if(bundle != null) {
            showTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastInvalidHtml = bundle.getString("LastBad7Html");
            // A restored fetch item means the progress dialog was up, so the load below gets a
            // zero maximum age.
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                showTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if(! Audio178016_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178016_track_types, R.array.Audio178016_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is zero while track info is showing or being fetched, and a
                // fixed nonzero age otherwise; it is passed to the manager with the LOAD request.
                long maxAgeMillis = ! showingTrackInfo && ! showTrackInfo ? 0x5265c00L : 0L;
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio178016.PlaylistManager.action.LOAD", null, this, Audio178016_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178016_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.key = "Audio178016/playlist_513723_552196_178016";
                // A fixed playlist comes straight from the track resource arrays and takes the
                // stored modes, so no manager round trip is needed.
                Playlist.PlaylistExpander withTracks = playlistexpander.fromResources(this, R.array.Audio178016_track_files, R.array.Audio178016_track_titles, R.array.Audio178016_track_descriptions, R.array.Audio178016_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getSavedShuffleMode();
                withTracks.repeatMode = getSavedRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
            } else {
                if(bundle == null) {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Audio178016_track_types, R.array.Audio178016_track_files);
                    needRefreshAction = playlistExpandable;
                }
                if(Audio178016_PlaylistManager.isExpanding(this))
                    startRefreshSpinner();
            }

            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            findViewById(R.id.contentAdLayout);
            AdManager.load();

            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null)
                displayRotation = display.getRotation();
            // -1 makes the controls take their colour from the toolbar theme.
            applyThemeColors(-1);
    }

    /**
     * Id 2 inflates a fresh info view that onPrepareDialog fills, and closing it clears
     * showingTrackInfo. Id 3 is an indeterminate progress dialog; cancelling it with a fetch
     * running cancels the task and removes the dialog so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar with an icon or removed. Refresh stays only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started now
     * that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuinflater, menu);
    }

    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text comes from the service's now-playing text plus a shareable uri, else from the
     * playlist's current item, else from DisplayNames. The shuffle items leave handled false, so
     * the superclass is also offered them. Refresh saves the list position before expanding so the
     * list can return there.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled = false;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getString(R.string.Audio178016_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio178016");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;

        case R.id.share:
            String text = "";
            if(audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, new Object[] {
                        nowPlaying
                    });
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isShareable()) {
                    if(text.length() > 0)
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text;
            if(text.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] {
                DisplayNames.getName(Audio178016.this, currentIndex)
            });
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, Audio178016.this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        if(handled || super.onOptionsItemSelected(menuitem))
            return true;
        else
            return false;
    }

    /**
     * Saves the scroll position, player state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For id 3 this starts the info fetch. Live items use StreamInfoTask unless their uri was
     * recorded as invalid, in which case they show at once with empty metadata. Asset items open a
     * file descriptor from the assets, and other items fetch by uri. For id 2 each section is
     * shown only when its text is non-empty and hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id != 2) {
            if(id == 3) {
                AudioItem audioitem = trackInfoItem;
                if(audioitem != null) {
                    if(audioitem.type.isLive())
                    {
                        if(isNewTrackHtml(audioitem.uri))
                        {
                            trackInfoItem = audioitem;
                            TrackLoadHandler streamInfoListener = new TrackLoadHandler(Audio178016.this, audioitem);
                            StreamInfoTask streaminfotask = new StreamInfoTask(streamInfoListener);

                            trackInfoTask = streaminfotask;
                            streaminfotask.execute(new String[] {
                                    audioitem.uri
                            });
                        } else
                        {
                            showTrackInfo(audioitem, StreamMetadata.empty());
                        }
                    } else
                    {
                        trackInfoItem = audioitem;
                        MetadataShowListener trackInfoListener = new MetadataShowListener(Audio178016.this, audioitem);

                        if (audioitem.isAsset()) {

                            TrackInfoTask assetInfoTask = new TrackInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String path = audioitem.uri;
                                // playlist may still be loading, and then no folder is used.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // A non-empty folder is prepended: folder "audio" and uri
                                    // "a.mp3" open "audio/a.mp3".
                                    path = folder + "/" + path;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new ShowTrackInfoFallback(Audio178016.this, audioitem));
                                }
                            }
                        } else {
                            TrackInfoTask trackinfotask = new TrackInfoTask(trackInfoListener);

                            trackInfoTask = trackinfotask;
                            trackinfotask.execute(new String[]{
                                    audioitem.uri
                            });
                        }
                    }
                } else {
                    // No item to fetch: an error toast is posted and the failure is logged.
                    if(uiHandler != null)
                        uiHandler.post(new TrackInfoErrorToast(Audio178016.this));
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        } else if(showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(textView != null)
            {
                String infoTitle = trackInfoTitle;
                String titleText;
                // An empty or missing title shows the track_has_no_title string instead.
                if(infoTitle != null && infoTitle.length() > 0)
                    titleText = trackInfoTitle;
                else
                    titleText = getString(R.string.track_has_no_title);
                textView.setText(titleText);
            }
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(headingView != null)
                    headingView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(headingView != null)
                    headingView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(headingView != null)
                    headingView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(headingView != null)
                    headingView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll happens after the view lays out its text; scrolling
                        // earlier would be limited by the not-yet-measured height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else
            {
                if(headingView != null)
                    headingView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the submenu entry matching each stored mode; repeat starts from the off entry and
     * switches only for ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null)
            {
                Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
                int checkedId;
                MenuItem checkedItem;
                if(shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;
                else
                    checkedId = R.id.shuffle_mode_on;
                checkedItem = submenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null)
            {
                MenuItem checkedItem;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    default:
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                checkedItem = submenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types used as request codes; the track comes from
     * requestTrackIndex. An empty result array, as when the request is interrupted, sets nothing.
     * The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(requestTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(requestTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(requestTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        requestType = -1;
        requestTrackIndex = -1;
    }

    /**
     * Ads resume on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
            AdManager.resume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with retained state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll position is read from the live view before saving, so the restored
     * dialog opens where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastInvalidHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless bound or binding, binds the cache
     * service, and registers the three receivers once each with the local broadcast manager. It
     * ends by refreshing the controls with whatever service state is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            intentfilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            intentfilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            intentfilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new Audio178016.AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
        }
        if(playlistReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("pro.holy.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("pro.holy.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("pro.holy.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("pro.holy.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("pro.holy.bible.king.james.Audio178016.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }
        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services and unregisters the receivers. Views are dropped so the next start
     * looks them up again, and the blink and spinner end.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio178016_PlaylistManager.isSaving(Audio178016.this))
            savePlaylistToFile();
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopTimeBlink();
        stopRefreshSpinner();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }

    // Context menu group ids
    private static final int RINGTONE = 1;
    /**
     * Context menu group ids set in onCreateItemContextMenu and matched in onContextItemSelected.
     * Ringtone, notification and alarm equal the sound type codes 1, 2 and 3 that
     * setRingtoneWithPermission receives.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;


    /**
     * Registered in onStart for the set-ringtone success and error broadcasts and unregistered in
     * onStop; it reads the action and compares it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED adopts the manager's playlist, reapplies the stored modes, syncs the service,
     * redraws, saves and refreshes the controls. NOT_LOADED falls back to expanding. EXPANDED
     * adopts the playlist like LOADED without saving and ends the spinner. For ERROR only
     * ERROR_EXPANDING acts, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean handToService = true;
            if("pro.holy.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the previous playlist before it is replaced: the new one goes to
                // the service only when the service is bound and holds no playlist or the same one
                // as this activity.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    handToService = false;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio178016_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylistToFile();
                    if(handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
                return;
            }

            if("pro.holy.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("pro.holy.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    handToService = false;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio178016_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if(handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if(!"pro.holy.bible.king.james.Audio178016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "pro.holy.bible.king.james.Audio178016.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The status extra must be the name of a PlaylistStatus constant for valueOf
                    // to accept it.
                    switch(PlaylistStatus.valueOf(statusString))
                    {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes update the
     * title, buttons, blink and progress and then redraw the list. Position changes move the seek
     * bar. Now-playing text updates the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
                return;
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlaybackState constant. Preparing shows
                // the new title and a pause button with zero progress, Stopped resets everything,
                // Playing refreshes from the service, and Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop, a real title is blanked while a no_track title is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped and a real title is showing becomes empty instead.
                if(text != null && text.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            // TRACK_CHANGED reaches here with no action; an ERROR broadcast shows its message,
            // when present, as the title.
            if(!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action) && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

}
