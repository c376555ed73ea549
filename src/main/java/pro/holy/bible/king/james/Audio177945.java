/*
 * Drives a playlist screen: a RecyclerView of tracks plus play, pause, previous, next, seek,
 * shuffle and repeat controls that send commands to a bound AudioService and mirror its state from
 * local broadcasts. Non-expandable playlists are built straight from resource arrays. Expandable
 * ones come from the Audio177945_PlaylistManager service, which answers through
 * PlaylistManagerReceiver and passes the playlist object through its static getters and setters.
 * Most UI updates hinge on isPlaylistActive, which compares this screen's playlist with the one
 * the service holds. onStart binds AudioService and AudioCacheService and registers the receivers,
 * onStop reverses each of those steps, and CacheSyncTask starts only after the cache service
 * connects.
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

public class Audio177945
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; shouldShowAds asks it whether ads are enabled,
     * passing the fixed key "none".
     */
    private static AndromoActivity.AdHelper adCheck = new AndromoActivity.AdHelper();
    /**
     * Set by applyColors only when a background other than -1 is supplied, and painted there onto
     * the music_controls layout.
     */
    private int backgroundColor;
    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it and onCreate can restore it. Comparing it with the no_track
     * string decides whether refreshPlaybackUi may overwrite the title and whether a Stopped state
     * blanks it.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * The three receivers are created and registered with the local broadcast manager in onStart,
     * then unregistered and nulled in onStop. The null checks in onStart keep a second onStart
     * from registering any of them twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects;
     * onStart binds only while it is false.
     */
    private boolean cacheBound;
    /**
     * Obtained from the binder in cacheConnection. While it is null, the context-menu cache
     * actions send intents to AudioCacheService instead of calling it directly, and CacheSyncTask
     * skips its reconciliation.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started only after the cache service connects, because doInBackground reads cacheService;
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills its children and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is captured when state is saved, restored by a
     * posted scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's sections. onPrepareDialog hides the heading, divider
     * and text of any section whose string is null or empty, so setting a field to "" removes that
     * section. All six are carried through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as the
     * "GettingTrackInfo" parcelable, so a recreated activity knows a fetch was under way; it is
     * cleared as soon as a result or failure arrives.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Restored from the saved-state bundle. A live item whose uri equals it skips the network
     * fetch and shows empty stream metadata, and the analytics label of a shown dialog is chosen
     * by the same comparison.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by the playlist manager service through load, expand and
     * save. It keeps the refresh action in the menu, makes onStop save the playlist, and makes
     * onRestart resume ads.
     */
    private boolean playlistExpandable;
    /**
     * When set, onServiceConnected or updateAdapter plays track 0 once both the service and the
     * playlist are present, then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu is built, or when
     * needRefreshAction removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu starts it once the item exists. It is also saved, so a running refresh
     * keeps its spinner across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * This screen's own playlist. The service may hold this same object, an equal playlist by
     * isSamePlaylist, or a different one; most controls act on the service only when
     * isPlaylistActive says the two agree.
     */
    private Playlist playlist;
    private CacheRequest metadataLoader;
    /**
     * Cached views are looked up lazily on first use. onStop nulls trackTitleView and seekBar, so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to DisplayNames.getName to build the fallback share text when no track description is
     * available.
     */
    int listeningIndex = -1;
    /**
     * Together with pendingTrackIndex, it remembers which sound action and which row are waiting
     * on a permission prompt or the system settings screen. The action codes are 1 ringtone, 2
     * notification and 3 alarm, matching the context-menu group ids; -1 means nothing is pending.
     * Each exit of that flow resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so that repeated messages replace the visible one
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and text. applyThemeColors replaces both this and inactiveColor,
     * and the shuffle and repeat indicators switch between the two.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set when the connection arrives. serviceBinding marks a bind request already
     * sent, so onStart does not bind again before the callback. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds. onContextItemSelected checks
     * them again before acting on a pick.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase for the current-time label. The blink runnable applies it and then flips it, so
     * the label alternates on each tick.
     */
    private boolean titleVisible = false;
    /**
     * Created together with the activity, so runnables posted from task callbacks run on the
     * thread that created it, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start so
     * that recreation does not replay it. -1 means none; onServiceConnected or updateAdapter
     * consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. Its callback is where a requested auto-play finally runs,
     * because playTrack needs a connected service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service object comes from the binder's serviceRef; the steps below still test
            // audioService for null before using it.
            Audio177945.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Audio177945.this.serviceBound = true;
            // The controls are redrawn from the service before the playlists are reconciled. A
            // paused active playlist starts the time label blinking.
            Audio177945.this.refreshPlaybackUi();
            if (Audio177945.this.audioService != null && Audio177945.this.isPlaylistActive() && Audio177945.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio177945.this.startBlinking();
            }
            // Playlist reconciliation. If the service already holds a non-empty playlist equal to
            // ours, this screen adopts the service's instance, so the indices and player state
            // shown in the list match playback. If the service holds none or an empty one, it is
            // given ours. A different non-empty playlist in the service is left playing untouched.
            if (Audio177945.this.playlist != null && Audio177945.this.audioService != null) {
                Playlist playlist = Audio177945.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio177945.this.playlist.isSamePlaylist(playlist)) {
                        Audio177945.this.playlist = playlist;
                        Audio177945.this.audioService.startIndex = 0;
                        Audio177945.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio177945.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio177945.this.audioService.setPlaylist(Audio177945.this.playlist);
                    Audio177945.this.audioService.startIndex = 0;
                    Audio177945.this.audioService.setAutoPlay(false);
                }
                // A requested track wins over the generic auto-play flag. Both flags are cleared
                // after one use, so a later reconnect does not restart playback.
                if (Audio177945.this.autoPlayTrack >= 0) {
                    Audio177945.this.playTrack(Audio177945.this.autoPlayTrack);
                    Audio177945.this.autoPlayTrack = -1;
                    Audio177945.this.autoPlayPending = false;
                } else if (Audio177945.this.autoPlayPending) {
                    Audio177945.this.playTrack(0);
                    Audio177945.this.autoPlayPending = false;
                }
            }
            Audio177945.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio177945.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; losing it clears cacheBound and metadataLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // switchTo selects the shared cache file before loadAndMerge folds this screen's own
            // cache file into it. The sync task needs the bound service, so it is started only
            // here.
            Audio177945.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audio177945.this.cacheBound = true;
            Audio177945.this.cacheService.switchTo("audio_cache.dat");
            Audio177945.this.cacheService.loadAndMerge("Audio177945_cache.dat");
            Audio177945.this.cacheSyncTask = new CacheSyncTask();
            Audio177945.this.cacheSyncTask.activity = Audio177945.this;
            Audio177945.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio177945.this.cacheBound = false;
            Audio177945.this.metadataLoader = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            // Nothing blinks until setCurrentTime or resetSeekBar has looked up currentTimeView.
            if (Audio177945.this.currentTimeView != null) {
                TextView view = Audio177945.this.currentTimeView;
                int visibility = Audio177945.this.titleVisible ? View.VISIBLE : View.INVISIBLE;
                view.setVisibility(visibility);
                Audio177945.this.titleVisible = !Audio177945.this.titleVisible;
            }
        }
    });

    /**
     * Builds the share sentence for an item. With a title, any non-empty artist, album and year
     * follow in parentheses, comma separated: title "Track", artist "Artist", year "1900" and no
     * album give "Track (Artist, 1900)". A shareable item then gets a space and its uri appended.
     * Without a title the uri alone is used, and a null item gives empty text. The result is
     * always wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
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
                text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Yes and No share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE for Yes). The cancel listener covers the back key and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata, the title becomes the item
     * title, a blank line and the current song title, or just the item title when the song title
     * is empty. The stream section then lists online status, current and unique listeners, peak,
     * max and bitrate, one per line. Artist, album and year are cleared, so those sections stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        String shoutcast;
        // Both null and the object returned by StreamMetadata.empty(), compared by reference, take
        // the plain-title path with an empty stream section.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamMetadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamMetadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Delivers a finished stream lookup. The task and pending item are cleared at once, so a later
     * cancel or state save no longer treats the fetch as running. The dialog switch is posted to
     * handler, and inside it the fields are filled before showDialog(2) because onPrepareDialog
     * reads them.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio177945.this.removeDialog(3);
                    Audio177945.this.fillTrackInfo(audioItem, streamMetadata);
                    Audio177945.this.trackInfoScrollY = 0;
                    Audio177945.this.showingTrackInfo = true;
                    Audio177945.this.showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info", Audio177945.this.isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Whichever buttons exist, play and pause get opposite visibility. Pause shows only when
     * playing is true and our playlist is the service's, so while another playlist plays, this
     * screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int visibility = showPause ? View.GONE : View.VISIBLE;
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int visibility = showPause ? View.VISIBLE : View.GONE;
            this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active. SEQUENTIAL and any other mode reset the
     * shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator, and the
     * PLAYLIST_MODE preference that getSavedShuffleMode and the shuffle button read back. The
     * service playlist is reshuffled only when there is no local list or hasSameOrder reports an
     * order different from the freshly shuffled local one. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read of the preference.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
     * and ALL_TRACKS the plain icon tinted active. Any other mode falls back to the plain icon,
     * tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator and
     * stores REPEAT_MODE for getSavedRepeatMode. The repeat button cycles from that stored value,
     * not from the service's mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Looks the total-time label up once and caches it; text is silently dropped when the layout
     * has no such view.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml. onPrepareDialog uses it to choose between
     * fetching stream info and showing empty metadata at once.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // Keeps the service's current track when the loaded playlist replaces the one it is playing.
    private void mergePlaylistState(Playlist newPlaylist) {
        // Nothing is handed to the service when it is not connected or there is no new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches our current one, the index needs no
                // translation and only the player state is copied. Otherwise the new playlist must
                // be the same playlist as the service's. If it is not, the method returns before
                // setPlaylist, so the service keeps what it is playing.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if the new list holds the same item
                    // there. Otherwise the current item is searched by item, then by uri. Example:
                    // the service plays index 4 and a refresh inserts one track at the top, so the
                    // item now sits at 5; indexOf finds 5 and that becomes the new list's current
                    // index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the list rows show the live state of the current
                // track.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Second step of setting a sound, after system-settings access: write access to external
     * storage. If it is already granted, the action runs at once and the pending state is cleared.
     * If a rationale is needed, the user is asked first, and Yes requests the permission with
     * pendingRequestCode as the request code. Otherwise it is requested directly. Both request
     * paths end in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestCode, int targetIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = targetIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio177945.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio177945.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio177945.this.pendingRequestCode = -1;
                                Audio177945.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio177945.this.pendingRequestCode = -1;
                        Audio177945.this.pendingTrackIndex = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setItemAsSound(targetIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setItemAsSound(targetIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setItemAsSound(targetIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First step when system-settings access is missing. The user is asked to confirm, then the
     * system screen that grants that access for this package opens with request code 50.
     * onActivityResult checks access again and continues with requestStoragePermissionAndSet. No
     * or cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int targetIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = targetIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        Audio177945.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio177945.this.pendingRequestCode = -1;
                        Audio177945.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio177945.this.pendingRequestCode = -1;
                Audio177945.this.pendingTrackIndex = -1;
            }

        });
    }

    /**
     * A color of -1 means use the theme: activeColor becomes the toolbar theme's primary text
     * color, and stays as it was if no toolbar theme is set. inactiveColor starts equal to
     * activeColor and, when the theme exists, becomes its secondary text color derived from
     * activeColor. Transport buttons, title and times are tinted active; the shuffle and repeat
     * indicators start inactive until updateModeIndicators recolors them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
     * and telephony when the type is a ringtone. Each failure shows its own toast and stops. On
     * success, SetRingtoneService is started with the item, the playlist folder and the sound
     * type, and its result broadcasts reach ringtoneReceiver.
     */
    private void setItemAsSound(int targetIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An invalid index gives null and the could-not-get-item toast rather than an
                // exception.
                AudioItem audioItem = this.playlist.isValidIndex(targetIndex) ? this.playlist.getItem(targetIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the current-time label up once and caches it; blinking and stopBlinking also depend on
     * this cached view.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index first, then hands the whole playlist to the service and asks it
     * to play that index. If the service is not bound yet, the same intent also binds it, and the UI
     * refreshes when the connection arrives.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // Nothing happens unless the adapter has an item at index and a service is connected.
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            // The service is given our playlist first, so the TRACK_INDEX extra indexes into it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still survives a
     * configuration change.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    resId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A background of -1 leaves the controls background alone. The foreground goes to
     * applyThemeColors, where -1 means use the theme's colors.
     */
    @Override
    protected final void applyColors(int background, int foreground) {
        if (background != -1) {
            this.backgroundColor = background;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyThemeColors(foreground);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Otherwise the tapped row
     * plays and an analytics event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio177945.getAnalyticsEventName();
        this.getString(R.string.Audio177945_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio177945");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio177945_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        return adCheck.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        this.findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the row position, which onContextItemSelected reads back.
     * The ringtone entry also needs telephony, and track info appears only when the row has an
     * item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context-menu picks: the group id selects the action and the item id is the row.
     * Item id -1 and unknown groups go to the base class. Every handled group returns true,
     * whether or not the action could be carried out.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6, track info, is handled in the else branch. It stores the item in
            // pendingItem and shows the progress dialog, whose onPrepareDialog starts the fetch.
            if (groupId != 6) {
                Intent intent = null;
                boolean refreshList = false;
                outer: switch (groupId) {
                    // The sound groups need system-settings access first. With it, the storage
                    // permission step runs; without it, the settings screen is requested and the
                    // flow resumes in onActivityResult.
                    case 1: {
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmAllowed) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    // Shares the row's description as plain text through ACTION_SEND. An empty
                    // description falls back to the listening_to text built from DisplayNames.
                    case 4: {
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String description = this.describeItem(audioItem);
                                    String text = description.length() == 0 ? this.getString(R.string.listening_to, DisplayNames.getName(this, this.listeningIndex)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Download then play. The play intent is wrapped in a PendingIntent
                            // handed to the cache service as its autoplay intent, with a nested
                            // PendingIntent that reloads this playlist file. Each PendingIntent
                            // gets its own RequestCodes.next() code, so the system does not merge
                            // it with an earlier one whose intent is equal. Live and non-cacheable
                            // items are skipped.
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177945_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio177945_PlaylistManager.createLoadIntent(this, "Audio177945_playlist.json");
                                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request goes out as a DOWNLOAD intent,
                                            // which also starts the service.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Download only, with AUTOPLAY false. The same live and cacheable
                            // checks apply as for download-and-play.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Cancels a download. It needs a bound cache service, since there is
                            // no intent fallback here.
                            case 13: {
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Both groups just play the row; the break leads to the analytics
                            // event after the inner switch.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            // Pause and stop act only on the row that is the current track of the
                            // playlist the service holds; any other row is ignored.
                            case 16: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            // Restart from the beginning. The current track of the active playlist
                            // is sought to 0 and its stored progress cleared. Any other row only
                            // has its stored progress reset, which needs the cache service. The
                            // list is then redrawn so the progress display updates.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        refreshList = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        refreshList = true;
                                    }
                                    if (refreshList) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }
                            // Deletes the cached file, directly through a bound cache service or
                            // through a DELETE intent.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        Audio177945.getAnalyticsEventName();
                        this.getString(R.string.Audio177945_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177945");
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    // The progress dialog's onPrepareDialog reads pendingItem to decide how to
                    // fetch the info.
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Transport and mode buttons. Play, pause and stop do nothing until the service is connected.
     * Previous and next go to the service when our playlist is active; otherwise they only move
     * the local cursor and redraw the list, so nothing starts playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands over our playlist and starts from its current index, or 0
                    // without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio177945.getAnalyticsEventName();
                    this.getString(R.string.Audio177945_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio177945");
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The toggle reads the stored mode rather than the playlist, so it follows what
                // setShuffleMode last saved.
                if (id == R.id.indicator_shuffle) {
                    if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                if (id == R.id.indicator_repeat) {
                    switch (this.getSavedRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Request code 50 is the system-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, the storage permission step continues; if
     * access is still missing, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, then gets the
     * playlist. Expandable playlists are loaded by the manager service and arrive later through
     * PlaylistManagerReceiver; others are built at once from resource arrays. Service binding
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio177945_activity_title);
        // The music controls sit in a ViewStub. Setting the inflated id to NO_ID lets the inflated
        // root keep the id from its own layout.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control found routes its clicks to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        // On restore, a non-null pendingItem counts as pending track info even if the dialog was
        // not yet showing. That flag later shortens the playlist's max age.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        // The launch extra is read only on a fresh start, so a recreated activity does not
        // auto-play again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading, for example across recreation, no second load starts
        // and the pending broadcast is awaited instead.
        if (!Audio177945_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177945_track_types, R.array.Audio177945_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 86400000 ms, that is 24 hours, normally, and 0 while track info is
                // shown or pending.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177945.PlaylistManager.action.LOAD", null, this, Audio177945_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177945_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the stored shuffle and repeat modes and shown right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio177945/playlist_513723_552196_177945";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio177945_track_files,
                        R.array.Audio177945_track_titles,
                        R.array.Audio177945_track_descriptions,
                        R.array.Audio177945_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getSavedShuffleMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateAdapter();
            }
        } else {
            // Without saved state the expandable flag is recomputed; with saved state it was
            // already restored from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177945_track_types, R.array.Audio177945_track_files);
            }
            if (Audio177945_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdManager.load();
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown while info
     * is fetched. Managed dialogs are created once and prepared on each show. removeDialog(3)
     * discards the progress dialog, so the next show creates it again and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children. Closing by the button or by cancelling both clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio177945.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio177945.this.showingTrackInfo = false;
                    }

                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and clears pendingItem, so saved state no longer
                // reports it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio177945.this.infoTask != null) {
                            Audio177945.this.infoTask.cancel(true);
                            Audio177945.this.infoTask = null;
                            Audio177945.this.pendingItem = null;
                            Audio177945.this.removeDialog(3);
                        }
                    }

                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * When shareMenuVisible is set, the share item is forced onto the bar as an icon. The refresh
     * item exists only when needRefreshAction is set, and a spinner requested earlier starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels an in-flight info fetch so its callback does not post to a destroyed screen, then
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat entries act only when there is a playlist. Refresh saves the list position and
     * starts re-expansion of the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.refreshPlaylist();
                Audio177945.getAnalyticsEventName();
                this.getString(R.string.Audio177945_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177945");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, plus the current uri when that item is shareable. Without a service
            // track it describes the local current item; with nothing at all, it uses the generic
            // listening text.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, DisplayNames.getName(this, this.listeningIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the list scroll position and current track so that updateAdapter can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 shows only the sections with non-empty text; dialog 3 starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is a heading, a divider line and a text view, shown or hidden together.
            // The title always shows, with a placeholder when it is empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView sectionText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                sectionText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                sectionText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                sectionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(this.trackInfoDescription);
                        sectionText.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so that it runs after the dialog has laid
                        // out its text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio177945.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live items ask StreamInfoTask for stream metadata, unless the uri equals
                // lastBadHtml, in which case the dialog opens at once with empty metadata.
                if (item.type.isLive()) {
                    if (this.isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.ResultListener shoutcastListener = new StreamInfoTask.ResultListener(){

                            @Override
                            public void onResult(StreamMetadata streamMetadata) {
                                Audio177945.this.showTrackInfo(item, streamMetadata);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                // Non-live items read their tags through TrackInfoTask. The listener clears the
                // fetch state first, then posts the dialog switch to handler.
                TrackInfoListener trackListener = new TrackInfoListener(){

                    @Override
                    public void onTrackInfo(final TrackMetadata tags) {
                        // No tags (a file that could not be read) leave the tag fields empty.
                        final String title = tags != null ? tags.title : null;
                        final String artist = tags != null ? tags.artist : "";
                        final String album = tags != null ? tags.album : "";
                        final String year = tags != null ? tags.year : "";
                        Audio177945.this.infoTask = null;
                        Audio177945.this.pendingItem = null;
                        if (Audio177945.this.handler != null) {
                            Audio177945.this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio177945.this.removeDialog(3);
                                    Audio177945.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio177945.this.trackInfoArtist = artist;
                                    Audio177945.this.trackInfoAlbum = album;
                                    Audio177945.this.trackInfoYear = year;
                                    Audio177945.this.trackInfoShoutcast = "";
                                    Audio177945.this.trackInfoDescription = item.description;
                                    Audio177945.this.trackInfoScrollY = 0;
                                    Audio177945.this.showingTrackInfo = true;
                                    Audio177945.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset items are opened from the app's assets, under the playlist folder when one
                // is set: folder "audio" and uri "a.mp3" give "audio/a.mp3". If opening fails, the
                // progress dialog is removed and no info is shown.
                if (item.isAsset()) {
                    TrackInfoTask assetTask = new TrackInfoTask(trackListener);
                    this.infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio177945.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // All other items are read from their uri.
                TrackInfoTask streamTask = new TrackInfoTask(trackListener);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // A missing item only closes the progress dialog and logs an analytics error.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio177945.this.removeDialog(3);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
     * agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getSavedRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the request codes passed by requestStoragePermissionAndSet; a grant
     * performs that sound action for pendingTrackIndex. Other codes go to the base class. The
     * pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Ads resume on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is written only while the
     * dialog is showing and its scroll view exists; otherwise no offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the cache service; the cache sync task starts once it is bound
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding creates the service if needed; the connection callback then reconciles the
        // playlists and handles auto-play.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("pro.holy.bible.king.james.Audio177945.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Redraws the controls from whatever service state is already known.
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless a save is already running, the sync
     * task is cancelled, AudioService is unbound and the receivers are unregistered. The cached
     * title and seek bar views are dropped, and blinking and the refresh spinner stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unbind the cache service
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.playlistExpandable && !Audio177945_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopBlinking();
        this.stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * This one preferences file holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. The playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes to this activity's own preferences, not the shared mode file. It stores the first
     * completely visible row (0 when the layout manager reports -1 because none is fully visible),
     * plus the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the blink timer; the blink runnable then toggles the current-time label.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Zeros the seek bar and shows 0:00, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Recolors both indicators from the stored modes, not from the playlist or the service.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * Central test used by the controls and receivers: true only when the service is connected and
     * holds the same playlist as this screen.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API level M (23), system-settings access needs no runtime grant, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
     * is treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the item does not exist yet,
     * the request is remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshSpinning = pending;
    }

    /**
     * Collapses the spinner when the item exists, and cancels any remembered request either way.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Redraws the controls from the service. When our playlist is active, the seek bar is enabled
     * and its max set to the duration, the title comes from the service unless a real title
     * already shows, and the times are filled in; -1 positions or durations show 0:00. While
     * playing, progressUpdater is scheduled one second later. Otherwise everything resets to the
     * no_track state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only on the active playlist. Programmatic progress
                // updates pass fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio177945.this.audioService != null) {
                            if (Audio177945.this.isPlaylistActive()) {
                                Audio177945.this.audioService.seekTo(progress);
                            }
                            Audio177945.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Re-expands the playlist from the resource arrays in the manager service. A playlist built
     * from just the key and the stored modes is placed in the manager's static slot, and the
     * resource ids travel in the intent. The manager saves after expanding and answers with
     * PLAYLIST_EXPANDED, or with an ERROR whose ERROR_EXPANDING status stops the spinner.
     */
    private void refreshPlaylist() {
        Intent result = new Intent("pro.holy.bible.king.james.Audio177945.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio177945_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio177945/playlist_513723_552196_177945";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio177945_PlaylistManager.setLoadedPlaylist(builder.build());
        result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177945_track_files);
        result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177945_track_titles);
        result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177945_track_descriptions);
        result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177945_track_types);
        result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177945_playlist.json");
        result.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(result);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by saveListPosition. Auto-play runs only when the service is stopped, or paused on
     * another playlist, so a paused track from this playlist is not restarted. A requested track
     * index is consumed even when it does not play.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177945));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean isSamePlaylist;
            if (this.autoPlayTrack >= 0) {
                isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * The playlist travels through the manager's static setLoadedPlaylist rather than the intent;
     * the intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177945.PlaylistManager.action.SAVE", null, this, Audio177945_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177945_playlist.json");
        Audio177945_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blink and leaves the time label visible; does nothing until currentTimeView has
     * been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service every second. It copies the position into the seek bar and label and
     * reposts itself only while isPlaying, so the loop ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio177945.this.audioService != null) {
                if (Audio177945.this.seekBar != null) {
                    int position = Audio177945.this.audioService.getPosition();
                    if (position != -1) {
                        Audio177945.this.seekBar.setProgress(position);
                        Audio177945.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio177945.this.seekBar.setProgress(position);
                        Audio177945.this.setCurrentTime("0:00");
                    }
                    if (Audio177945.this.audioService.isPlaying()) {
                        Audio177945.this.seekBar.postDelayed(Audio177945.this.progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces ours, takes the stored
     * shuffle and repeat modes, is reconciled with the service through mergePlaylistState and is
     * shown. NOT_LOADED triggers a fresh expansion from resources.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "pro.holy.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the swap, against the old playlist: the service gets the new list
                // only when it holds none or holds the one being replaced.
                if (Audio177945.this.audioService == null
                        || Audio177945.this.audioService.getPlaylist() != null && !Audio177945.this.audioService.getPlaylist().isSamePlaylist(Audio177945.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio177945.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio177945.this.getSavedShuffleMode();
                Playlist playlist = Audio177945_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio177945.this.playlist = playlist;
                    // The stored modes override whatever the loaded file carried, keeping the
                    // indicators and the list in step.
                    Audio177945.this.playlist.repeatMode = repeatMode;
                    Audio177945.this.playlist.shuffleMode = shuffleMode;
                    Audio177945.this.mergePlaylistState(Audio177945.this.playlist);
                    Audio177945.this.updateAdapter();
                    Audio177945.this.updateModeIndicators();
                    // Loading saves right away. The expanded branch does not, because
                    // refreshPlaylist asked the manager to save after expanding.
                    Audio177945.this.savePlaylist();
                    if (updateService) {
                        Audio177945.this.audioService.setPlaylist(Audio177945.this.playlist);
                        Audio177945.this.audioService.startIndex = 0;
                    }
                    Audio177945.this.refreshPlaybackUi();
                    if (Audio177945.this.audioService != null && Audio177945.this.isPlaylistActive()
                            && Audio177945.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio177945.this.startBlinking();
                    }
                }
                return;
            }
            if ("pro.holy.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio177945.this.refreshPlaylist();
                return;
            }
            if ("pro.holy.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio177945.this.audioService == null
                        || Audio177945.this.audioService.getPlaylist() != null && !Audio177945.this.audioService.getPlaylist().isSamePlaylist(Audio177945.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio177945.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio177945.this.getSavedShuffleMode();
                Playlist playlist = Audio177945_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio177945.this.playlist = playlist;
                    Audio177945.this.playlist.repeatMode = repeatMode;
                    Audio177945.this.playlist.shuffleMode = shuffleMode;
                    Audio177945.this.mergePlaylistState(Audio177945.this.playlist);
                    Audio177945.this.updateAdapter();
                    Audio177945.this.updateModeIndicators();
                    if (updateService) {
                        Audio177945.this.audioService.setPlaylist(Audio177945.this.playlist);
                        Audio177945.this.audioService.startIndex = 0;
                    }
                }
                Audio177945.this.stopRefreshSpinner();
                return;
            }
            // An ERROR broadcast with ERROR_EXPANDING status stops the refresh spinner; other
            // errors and PLAYLIST_SAVED leave the screen as it is.
            if (!"pro.holy.bible.king.james.Audio177945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio177945.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio177945.this.stopRefreshSpinner();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but ignores them all while the service holds a
     * different playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio177945.this.isPlaylistActive()) {
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and zeros the time. Stopped
                // resets the bar and blanks a real title. Playing redraws everything, and Paused
                // shows play and starts blinking. The list is redrawn after each state change so
                // the row indicators follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio177945.this.audioService != null) {
                            Audio177945.this.setTrackTitle(Audio177945.this.audioService.getNowPlayingText());
                        }
                        Audio177945.this.updatePlayPauseButtons(true);
                        Audio177945.this.stopBlinking();
                        if (Audio177945.this.seekBar != null) {
                            Audio177945.this.seekBar.setProgress(0);
                        }
                        Audio177945.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio177945.this.resetSeekBar();
                        Audio177945.this.updatePlayPauseButtons(false);
                        Audio177945.this.stopBlinking();
                        if (Audio177945.this.statusText != null
                                && !Audio177945.this.statusText.equals(Audio177945.this.getString(R.string.no_track))) {
                            Audio177945.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio177945.this.refreshPlaybackUi();
                        Audio177945.this.updatePlayPauseButtons(true);
                        Audio177945.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio177945.this.updatePlayPauseButtons(false);
                        Audio177945.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio177945.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio177945.this.seekBar != null) {
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    Audio177945.this.seekBar.setProgress(position);
                    Audio177945.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // Empty text shows the no_track placeholder. Non-empty text arriving while the service
            // is stopped and a real title is shown blanks the title instead.
            if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio177945.this.audioService != null && Audio177945.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio177945.this.statusText != null
                            && !Audio177945.this.statusText.equals(Audio177945.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio177945.this.getString(R.string.no_track);
                }
                Audio177945.this.setTrackTitle(text);
                return;
            }
            // An ERROR message replaces the track title.
            if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio177945.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Set by the cache connection before execute; every read of playlist and services goes
         * through it.
         */
        Audio177945 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Queued downloads are started only while Wi-Fi is connected.
                boolean downloadAllowed = NetworkUtils.isWifiConnected();
                if (this.activity.audioService != null) {
                    // When our playlist is not the service's, each row is compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean active = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // An item marked cached loses that flag when its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!this.activity.isCachedFileExists(url)) {
                                        this.activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFileExists(url)) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left as
                            // it is.
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (this.activity.isCachedFileExists(url)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFileExists(url)) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The flag tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
