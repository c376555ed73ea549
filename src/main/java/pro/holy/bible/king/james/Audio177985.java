/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback by sending action intents to a bound AudioService.
 * onStart binds AudioService and AudioCacheService and registers local broadcast receivers; onStop
 * saves, unbinds and unregisters, so the service fields are only usable between those two calls.
 * The playlist is either built directly from string-array resources or loaded and expanded in the
 * background by Audio177985_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts replace the activity's playlist and pass it to the service. Shuffle and repeat modes
 * are kept in a named SharedPreferences file, the list scroll position in the activity's own
 * preferences, and track-info dialog state in the saved-instance bundle. Context-menu entries show
 * track info, share a track, manage its cache entry, or set it as ringtone, notification or alarm
 * sound after a write-settings and storage permission chain.
 */
package pro.holy.bible.king.james;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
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
 * The PlaylistAdapter callbacks deliver a row index: onItemClick plays that row, and
 * onCreateItemContextMenu builds a menu whose item ids carry the same index back to
 * onContextItemSelected.
 */
public class Audio177985 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one ad helper; shouldShowAds asks it with
	 * the key "none".
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

	/**
	 * Holds the last tint passed to applyColors other than -1, and is used only as the background
	 * of the music controls.
	 */
	private int controlsColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored under "StatusText", and several
     * checks compare it with R.string.no_track to decide whether a newer service title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every use
     * checks for null because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until the cache connection completes. When it is null, the download and delete paths
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on each cache connection and cancelled in onStop, so at most one sync
     * runs per start and stop cycle.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog(2) and filled on every show by onPrepareDialog(2). The
     * trackInfo* fields below are its data, kept separately so they survive recreation through the
     * saved bundle.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track-info dialog. It is captured in
     * onSaveInstanceState only while the dialog is showing, and applied with a post after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as "GettingTrackInfo"
     * so a fetch interrupted by recreation can be restarted, and it is cleared when the result
     * arrives, the dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. Because the field's type is TrackInfoTask, it can hold either a
     * TrackInfoTask or the StreamInfoTask used for live items; the progress dialog's cancel
     * listener and onDestroy cancel it through this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the live stream whose metadata lookup last failed. hasNewBadHtml compares against it,
     * so the same stream is not queried again and its error toast is not repeated; it is volatile
     * because task callbacks write it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is loaded, expanded and saved through Audio177985_PlaylistManager
     * rather than built only from resources. It gates the save in onStop and the ad resume in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready;
     * onServiceConnected and refreshTrackList consume it and reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item in the options menu. It is null before the menu exists or when the item
     * was removed, so startRefreshSpin records its request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Deferred spinner request. onCreateOptionsMenu starts the spinner when this is set, and the
     * flag is saved across recreation so a running expansion keeps its indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists,
     * and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the user dismisses dialog 2. It drives both onPrepareDialog(2)
     * and the choice of max age for the playlist load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Activity's playlist. It is replaced by the service's instance when both describe the same
     * playlist, and by the PlaylistManager result on load or expansion, so code that keeps a
     * reference across those events can see a stale list.
     */
    private Playlist playlist;
    private CacheRequest cacheSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to DisplayNames.getName to build the fallback "listening to" share text when no track
     * text could be formed.
     */
    int lastTrackIndex = -1;
    /**
     * Permission-chain state: the menu group (1 ringtone, 2 notification, 3 alarm) and the track
     * index are kept here while a dialog, the system settings screen or the permission prompt is
     * open. -1 means nothing is pending, and every end of the chain resets both fields.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so rapid shuffle and repeat toggles replace the
     * visible text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Initial fallback tint. applyToolbarTheme replaces these values when the theme defines a
     * toolbar theme or when a tint is passed in.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested covers the gap between
     * bindService and the callback, so onStart does not bind twice; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Context-menu feature switches. With these initial values the menu offers track info and
     * share; ringtone additionally requires telephony, which isPhoneCapable checks.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with no arguments while the activity is constructed, so it posts to the main thread;
     * showTrackInfo and the asset-error path use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is played once, either when the service connects or when the track list is refreshed, and
     * is then reset to -1 so later reconnections do not replay it.
     */
    private int autoPlayTrack = -1;

	/**
	 * Runs each time AudioService binds. It refreshes the controls, reconciles the two playlists
	 * (adopting the service's instance if it already holds the same non-empty playlist, otherwise
	 * handing ours over), and then consumes any pending autoplay request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service is read from its serviceRef; the
			// later checks tolerate a null result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed before the playlists are reconciled, so they reflect
			// whatever the service holds at the moment of connection.
			refreshPlaybackUi();
			isDebugEnabled();
            // When the service is already paused on this activity's playlist, the title blinker
            // that refreshPlaybackUi may have started is stopped.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.stop();
                }
            }

            // Nothing is reconciled while the playlist is still being loaded by PlaylistManager;
            // the PLAYLIST_LOADED handler then does it through syncServicePlaylist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's object means the current index, shuffle order and
                    // player state shown in the list are the service's own, and the adapter is
                    // pointed at the same instance.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // canLaunchDownloadListener always returns false, so autoplay in the
                        // service is switched off here.
                        audioService.setAutoPlay(canLaunchDownloadListener());
                        canLaunchDownloadListener();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it is given ours; a service
                    // that already plays a different non-empty playlist is left untouched.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(canLaunchDownloadListener());
                }
                canLaunchDownloadListener();

                // An explicit track from the launch intent takes precedence over the generic
                // start-at-0 request, and both flags are cleared so a second connection does not
                // restart playback.
                if (autoPlayTrack >= 0)
                {
                    playQueueItem(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playQueueItem(0);
                    autoPlayPending = false;
                }
            }
            // The icons are drawn from the stored preferences, not from the service, so they match
            // what the next toggle will read.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

		// Only the flag is cleared; audioService keeps its reference until onDestroy, and onStart
		// rebinds on the next start.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
            serviceBound = false;
        }
	};

	/**
	 * When the cache service binds, its cache is switched to the shared file and then merged with
	 * this activity's own file, and only after that is a CacheSyncTask started, so the sync reads
	 * the merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio177985_cache.dat");
			canLaunchDownloadListener();
			cacheSyncTask = new CacheSyncTask();
			// The task reads everything through this field from its background thread, so it must
			// be set before execute.
			cacheSyncTask.activity = Audio177985.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Without a cache connection, no cache session can stay valid.
			cacheSession = null;
			canLaunchDownloadListener();
		}
	};

	// toggles the current time view while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the view. blinkVisible starts false, so the first tick hides the
            // current time, the second shows it, and so on.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second. It reschedules itself only while isPlaying is
     * true, so the loop ends on its own when playback pauses or stops; refreshPlaybackUi starts
     * it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar receives -1, which ProgressBar
                    // clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Builds share text for one item as title (artist, album, year), keeping only the non-empty
     * parts, plus the uri when the item is shareable. For example, title "Track A", artist "Artist
     * C", album "Album B" and an empty year give "Track A (Artist C, Album B)". With an empty
     * title the uri alone is used, and the result is always wrapped in R.string.listening_to, even
     * for a null item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String formattedText = "";

        if (audioItem != null) {
            String rawText = audioItem.title;

            if (rawText != null && rawText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                formattedText = rawText;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the comma placement depends on which earlier part was present.
                // For example, album and year alone give "(Album B, 2)".
                if (hasArtist || hasAlbum || hasYear) {
                    formattedText = formattedText + " (";

                    if (hasArtist) {
                        formattedText = formattedText + artist;
                        if (hasAlbum) {
                            formattedText = formattedText + ", " + album;
                        }
                        if (hasYear) {
                            formattedText = formattedText + ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            formattedText = formattedText + album;
                            if (hasYear) {
                                formattedText = formattedText + ", " + year;
                            }
                        }
                        else if (hasYear) {
                            formattedText = formattedText + year;
                        }
                    }

                    formattedText = formattedText + ")";
                }
                // The uri is appended after a space only for shareable items. In the no-title
                // branch below, the uri is used whatever the item's shareable flag.
                if (audioItem.isShareable()) {
                    if (formattedText.length() > 0) {
                        formattedText = formattedText + " ";
                    }
                    formattedText = formattedText + audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    formattedText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, formattedText);
    }

    /**
     * The same click listener receives both Yes and No, so callers switch on which
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to the separate cancel
     * listener, and every caller uses both paths to clear the pending permission request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Completion path for every track-info fetch: it clears the task and pending item, then on the
     * main thread closes progress dialog 3, fills the trackInfo* fields and shows dialog 2, which
     * onPrepareDialog lays out from those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingItem = null;
        // Posting moves the dialog calls onto the main thread, since this method is reached from
        // fetch callbacks.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by reference, so only the sentinel
                    // object, and not an equal-looking result, counts as having no metadata.
                    boolean validMetadata = (streamMetadata != null && streamMetadata != StreamMetadata.empty());

                    String shoutcastInfo = "";
                    if (validMetadata) {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a non-empty stream song title, the dialog title becomes the item
                        // title, a blank line, then the song title; otherwise it is the item title
                        // alone.
                        trackInfoTitle = (streamMetadata.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle()) : item.title;
                        shoutcastInfo = (getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                + lineSeparator + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three sections; only title, stream status and description can
                    // appear.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog(2) fills the view only
                    // while it is true.
                    showDialog(2);

                    // The label depends on whether the uri equals lastBadHtml. A failed stream
                    // lookup sets lastBadHtml before calling showTrackInfo, so that case logs
                    // "Invalid 7.html", while a successful one logs "Valid 7.html".
                    Analytics.logEvent("Audio", "Show Track Info", (hasNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value reset the plain shuffle drawable and tint it with the
     * secondary color; SHUFFLE keeps the current drawable and tints it with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, redraws
     * the icon, stores the mode name under "PLAYLIST_MODE" with a synchronous commit, and toasts
     * only when text is given; the menu paths pass null, so they stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist can be a separate object from ours, or the same one when
        // onServiceConnected adopted it, so both are updated.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from ours, so a list
                // that already matches the order just produced for ours is not reordered a second
                // time.
                boolean match = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!match) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // getShuffleMode reads this key first, so the stored name becomes the effective mode on
        // the next read and on the next launch.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Maps each repeat mode to an icon and tint: OFF uses the repeat drawable with the secondary
     * color, ONE_TRACK uses the repeat-one drawable with the accent color, and ALL_TRACKS uses the
     * repeat drawable with the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist, redraws the icon
     * and stores the name under "REPEAT_MODE", which getRepeatMode reads back on the next click or
     * launch.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of play and pause is visible. The flag is combined with
     * isCurrentPlaylistPlaying, so while the service plays another playlist this screen shows play
     * even if the service reports that it is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * A tint of -1 means no content tint: the controls keep their background, and only the toolbar
	 * theme is applied.
	 */
	@Override
	protected final void applyColors(int contentTintColor, int customToolBarTheme)
	{
        if (contentTintColor != -1)
        {
            controlsColor = contentTintColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarTheme(customToolBarTheme);
    }

    /**
     * Returns false for a null url, and otherwise true unless the url equals lastBadHtml. For
     * example, with lastBadHtml "x", url "x" gives false and url "y" gives true.
     */
    private boolean hasNewBadHtml(String url) {
        boolean result = false;
        return (url != null) ? !url.equals(lastBadHtml) : result;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path exists on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist to the new list before calling, so the matches check below
        // compares the service list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index repair applies only when the service list differs from ours. A service
                // list that describes another playlist entirely is left alone, and the method
                // returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new list has the same item at that
                    // position; otherwise the current item is looked up by identity and then by
                    // uri. For example, if the playing track moved from position 3 to 5 in a
                    // reloaded list, indexOf returns 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track that no longer exists (-1) leaves
                    // the new list at its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's player state is copied into the new list, so the list rows show
                // the state the service actually has.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list is handed over even when the service had no playlist, and startIndex is
            // reset to 0 as on every other handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

	/**
	 * Each menu entry stores the track index as its item id and the action as its group id: 6
	 * track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
	 * decodes both, and an invalid index produces no entries.
	 */
	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
    	if (playlist != null)
        {
    		if (playlist.isValidIndex(index))
    		{
                AudioItem item = playlist.getItem(index);
                boolean hasTrackInfo = false;

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                    hasTrackInfo = true;
                }
                if (!hasTrackInfo) {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices with telephony; setSystemSound
                // checks the same condition again before setting a ringtone.
                if (ringtoneEnabled && isPhoneCapable())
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
        }
	}

    /**
     * Supplies the activity class list from the resource array to the base activity.
     */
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

    @Override
    protected final boolean shouldShowAds()
    {
    	return adHelper.isEnabled(this, "none");
    }

	/**
	 * Negative indexes, which an adapter can report for rows that are no longer bound, are
	 * ignored; any other index starts playback and logs a Play event.
	 */
	@Override
	public final void onItemClick(int index)
	{
        if (index < 0) {
            return;
        }
        playQueueItem(index);
        getAnalyticsEventName();
        getString(R.string.Audio177985_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177985");
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
    }

    private static boolean shouldRefreshPlaybackUi() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    /**
     * Always false, so every setAutoPlay(canLaunchDownloadListener()) call in this class switches
     * the service's autoplay off.
     */
    private static boolean canLaunchDownloadListener() {
	    return false;
    }

    @Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio177985_activity_title);
	}

	@Override
    protected final void setContentLayout()
    {
		setContentView(R.layout.audio_main);
    }

	/**
	 * The base class loads its ads first, and then AdManager.load is called.
	 */
	@Override
	public final void loadAds()
    {
		super.loadAds();
        findViewById(R.id.contentAdLayout);
		AdManager.load();
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. The permission is re-checked directly rather than trusting
     * resultCode; if it was granted, the chain continues to the storage step with the stored
     * request, and otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean permissionGranted = canWriteSettings();

            if (permissionGranted) {
                // Both fields must still be set; a cancelled chain has already reset them to -1,
                // and then nothing continues.
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Routes clicks by view id. Play, pause and stop send action intents to the service; previous
	 * and next either go to the service or just move this list's cursor; the shuffle and repeat
	 * indicators toggle and cycle their modes.
	 */
	@Override
	public void onClick(View view)
    {
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null) {
                    // Pressing play first hands this activity's playlist to the service, so play
                    // always switches the service to this screen's list at its current index.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Falls back to index 0 when there is no playlist; player type 0 is sent
					// regardless of the playerType field.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
					intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getString(R.string.Audio177985_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio177985");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
            else if (id == R.id.prev) {
                // When the service holds another playlist, only the highlighted row moves and
                // nothing starts playing; the adapter is redrawn to show the new current row.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // This toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other
                // stored mode becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, two clicks from
                // OFF leave ALL_TRACKS and show the "repeating all songs" toast.
                switch (currentMode) {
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
     * Item id -1 means the entry was not created with a track index and goes to the base class.
     * Otherwise the group id selects the action applied to that track, and every known group
     * returns true, even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int contextMenuId = item.getGroupId();
        switch (contextMenuId) {
            // Sets pendingItem and shows progress dialog 3; onPrepareDialog(3) then starts the
            // actual fetch for that item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // The group id doubles as the request type (1 ringtone, 2 notification, 3 alarm).
            // Without the write-settings permission the user is asked first, and otherwise the
            // chain goes straight to the storage-permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            // Text comes from buildNowPlayingText, and a missing item or playlist shows an error
            // toast instead of opening the share chooser.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String message = (text.length() == 0) ? getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download then play: a play intent for this track, carrying the playlist id, the
            // manager action prefix, the title and a PendingIntent that reloads the playlist JSON,
            // is wrapped in a PendingIntent for the cache service to fire once the download
            // finishes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Separate RequestCodes.next() values keep the play and load
                        // PendingIntents distinct, because PendingIntents that differ only in
                        // extras would otherwise be treated as the same one.
                        int intentRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177985_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio177985_PlaylistManager.createLoadIntent(this, "Audio177985_playlist.json");
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly; otherwise the
                        // same request goes as a DOWNLOAD intent carrying AUTOPLAY and the play
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getString(R.string.Audio177985_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio177985");
                    }
                }
                return true;
            // Download only: the same two routes as above, but with AUTOPLAY false and no play
            // intent. Live or non-cacheable items are skipped silently.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            // Cancelling works only while the cache service is bound; there is no intent route for
            // this action.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playQueueItem(trackIndex);
                getAnalyticsEventName();
                getString(R.string.Audio177985_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio177985");
                return true;
            // Pause acts on the whole service and not on the chosen row. It is sent only when the
            // service holds this playlist and the index is valid, and autoplay is switched off
            // first.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentItem && playlist.isValidIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentItem && playlist.isValidIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Rewind: when the service holds this playlist, playback is seeked to 0 and the
            // track's cached progress cleared; otherwise only the cached progress is cleared, if
            // the cache service is bound. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                    // matched is true when the service holds another playlist or the index is
                    // invalid, which selects the cache-only branch.
                    boolean matched = (!isCurrentItem || !playlist.isValidIndex(trackIndex));
                    boolean updated = false;
                    if (!matched) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file either directly or through a DELETE intent to the cache
            // service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in a fixed order: inflate the music controls, wire the buttons, set up
     * the RecyclerView, restore instance state, read autoplay from the intent, and then either
     * request a playlist load or build the playlist from resources.
     */
    @Override
    public void onCreate(Bundle sis) {
		super.onCreate(sis);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio177985_activity_title);
		// The controls sit in a ViewStub, so they must be inflated before findViewById can find
		// the buttons below.
		final ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than the
            // stub's id.
            audioControlsStub.setInflatedId(View.NO_ID);

            if (audioControlsStub.inflate() == null) {
                audioControlsStub.setVisibility(View.GONE);
            }

        }

        // Play and pause are cached in fields because updatePlayPauseButtons reuses them; the
        // other buttons are looked up once, only to attach this listener.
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

        {
            ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }
        }

        {
            ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }
        }

        {
            ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                shuffleButton.setOnClickListener(this);
            }
        }

        {
            ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                repeatButton.setOnClickListener(this);
            }
        }

        // The RecyclerView is assumed to exist in the layout; it is dereferenced without a null
        // check here and in several click handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores dialog and refresh state. gettingTrackInfo records that a fetch was in flight,
        // which together with showingTrackInfo selects a max age of 0 for the playlist load below.
        if (sis != null) {
            showingTrackInfo = sis.getBoolean("ShowingTrackInfo");
            lastBadHtml = sis.getString("LastBad7Html");

            pendingItem = (AudioItem) sis.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);

            trackInfoTitle = sis.getString("TrackInfoTitle");
            trackInfoAlbum = sis.getString("TrackInfoAlbum");
            trackInfoArtist = sis.getString("TrackInfoArtist");
            trackInfoYear = sis.getString("TrackInfoYear");
            trackInfoShoutcast = sis.getString("TrackInfoShoutcast");
            trackInfoDescription = sis.getString("TrackInfoDescription");
            trackInfoScrollY = sis.getInt("TrackInfoScrollY", 0);

            // Restored status text is shown at once, before the service connects, so the title
            // does not flash back to empty.
            statusText = sis.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = sis.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = sis.getBoolean("NeedRefreshAction");
            playlistExpandable = sis.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
		// Autoplay is read only on a fresh start, never on recreation, so rotating the screen does
		// not restart playback.
		if (intent != null && sis == null)
		{
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        ContextWrapper context = this;
        // Reset before the playlist paths below, since both onServiceConnected and
        // refreshTrackList may consume it.
        autoPlayPending = false;
        // When no load is already running: an expandable playlist is requested from
        // PlaylistManager from its JSON file, and its result arrives as a broadcast; otherwise the
        // list is built synchronously from the four string arrays and shown at once.
        if (!Audio177985_PlaylistManager.isLoading(context)) {
            playlistExpandable = Playlist.isExpandable(context, R.array.Audio177985_track_types, R.array.Audio177985_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; a max age of 0 is passed instead while track info was
                // showing or being fetched before recreation.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                Intent manageIntent = new Intent("pro.holy.bible.king.james.Audio177985.PlaylistManager.action.LOAD", null, this, Audio177985_PlaylistManager.class);
                manageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177985_playlist.json");
                manageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(manageIntent);
            }
            else {
                // The expander reads parallel arrays of files, titles, descriptions and types, so
                // the same index in each array describes one track.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio177985/playlist_513723_552196_177985";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio177985_track_files,
                        R.array.Audio177985_track_titles,
                        R.array.Audio177985_track_descriptions,
                        R.array.Audio177985_track_types);
                // The stored shuffle and repeat modes are applied at build time, so the first list
                // shown already uses them.
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        }
        else {
            // A load is already running, for example after rotation, so no second load is started;
            // its result still reaches the receiver registered in onStart. Expandability is
            // recomputed only on a fresh start, and the restored value is used otherwise.
            if (sis == null) {
                playlistExpandable = Playlist.isExpandable(context, R.array.Audio177985_track_types, R.array.Audio177985_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio177985_PlaylistManager.isExpanding(context)) {
                startRefreshSpin();
            }
        }

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.load();

        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme derive the accent color from the toolbar theme attribute
        // instead of using a given tint.
        applyToolbarTheme(-1);
	}

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown while
     * info is fetched. Android creates each once and calls onPrepareDialog before every show, so
     * content belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        final Context context = this;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a later save does not restore the
            // dialog.
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                    dialog = builder.create();
                }
                break;
            // Cancelling stops the fetch and removes the dialog, so the next request creates a
            // fresh one and onPrepareDialog starts a new fetch.
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // The cleanup runs only while a task exists; once showTrackInfo has
                            // cleared it, cancelling only closes the dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the menu, pins share as an always-visible action or removes it, and keeps the
     * refresh item only for expandable playlists, starting its spinner if one was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean modified = false;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Capturing refreshItem here is what later allows startRefreshSpin and stopRefreshSpin to
        // act on the action view.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own entries after these.
        modified = super.createOptionsMenu(menuInflater, menu);
        return modified;
    }

    /**
     * Cancels any info fetch and drops the pending item and service reference before the base
     * class tears down; unbinding already happened in onStop.
     */
    @Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the local menu items and passes the rest to the base class. The shuffle entries
	 * change the mode but leave handled false, so they also reach super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expansion, because refreshTrackList scrolls back
            // to the saved "listIndex" when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio177985_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio177985");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The repeat entries work only once a playlist exists, and they pass null text, so no
            // toast is shown.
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
            // Share text prefers the service's now-playing text, unless it is the no-track
            // placeholder, plus the current uri when shareable; it falls back to this list's
            // current item, and finally to DisplayNames for lastTrackIndex.
            case R.id.share:
                {
                    Intent shareIntent = null;
                    String message = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String rawText = audioService.getNowPlayingText();
                        // The no-track placeholder is excluded so the share text never reads
                        // "listening to" followed by the no-track string.
                        if (rawText != null && rawText.length() > 0 && !rawText.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, rawText);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isShareable()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Used when the service has no track but this list has a current index.
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    message = (message.length() == 0) ? getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex)) : message;
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(shareIntent);

                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items go to the base class, and its answer becomes the return value.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else {
            handled = true;
        }

        return handled;
    }

    /**
     * The scroll position, player state and current track are stored every time the screen leaves
     * the foreground.
     */
    @Override
	protected void onPause()
	{
        super.onPause();
        saveListPosition();
        retaining = false;
	}

    /**
     * Dialog 2 is filled from the trackInfo* fields, with each optional section shown only when
     * its text is non-empty. Dialog 3 starts the fetch for pendingItem and reports a null item
     * with a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows R.string.track_has_no_title.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(text);
                }

                // Each section has a heading, a divider line and a text view, and all three are
                // shown or hidden together; the same pattern repeats for album, year, stream
                // status and description.
                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new description text has been
                        // laid out; trackInfoScrollY restores the position saved before
                        // recreation, or 0 for a fresh dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Non-live items use TrackInfoTask on an asset file descriptor or on the uri. Live
            // items use StreamInfoTask, unless their uri already failed once, in which case the
            // dialog opens directly with empty metadata.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (!audioItem.type.isLive()) {
                    pendingItem = audioItem;
                    // The listener reads pendingItem when the result arrives rather than capturing
                    // audioItem, so if the field was cleared meanwhile the user gets the
                    // parse-error toast instead of a dialog.
                    TrackInfoListener trackInfoHandler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata trackMetadata) {
                            trackInfoTask = null;
                            AudioItem item = pendingItem;
                            pendingItem = null;
                            if (item == null) {
                                Toast.makeText(Audio177985.this, R.string.error_unable_to_parse_track_info, Toast.LENGTH_LONG).show();
                                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                            }
                            else {
                                new Audio177985TrackInfoListener(Audio177985.this, item).onTrackInfo(trackMetadata);
                            }
                        }
                    };
                    // Asset items are opened from the app's assets, and other items are fetched
                    // from their uri.
                    if (audioItem.isAsset()) {
                        TrackInfoTask assetInfoTask = new TrackInfoTask(trackInfoHandler);
                        trackInfoTask = assetInfoTask;

                        try {
                            String filename = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The playlist folder is prefixed when it is non-empty. For example,
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is absent.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // On failure the progress dialog is closed on the main thread, and the
                            // error toast is shown only if this uri was not already the last
                            // failure.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (lastBadHtml == null || !lastBadHtml.equals(audioItem.uri)) {
                                            Toast.makeText(Audio177985.this, R.string.error_unable_to_access_online_track_info, Toast.LENGTH_LONG).show();
                                        }
                                        lastBadHtml = audioItem.uri;
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items pass the uri string to the same task type.
                        TrackInfoTask streamInfoTask = new TrackInfoTask(trackInfoHandler);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }
                }
                else {
                    // Only a uri that has not failed before triggers a network lookup.
                    if (hasNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask.ResultListener streamMetadataHandler = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamMetadata streamMetadata) {
                                // A null result marks the uri as failed and is replaced with the
                                // empty sentinel, so the dialog still opens with the title alone.
                                if (streamMetadata == null) {
                                    lastBadHtml = audioItem.uri;
                                    streamMetadata = StreamMetadata.empty();
                                }
                                showTrackInfo(audioItem, streamMetadata);
                            }
                        };
                        StreamInfoTask streamMetadataTask = new StreamInfoTask(streamMetadataHandler);
                        this.trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(audioItem.uri);
                    } else {
                        // A previously failed stream skips the lookup and shows title and
                        // description only.
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
            }
            else {
                // With no pending item, dialog 3 is removed on the next main-thread pass and an
                // error is toasted and logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio177985.this, R.string.error_unable_to_parse_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem shuffleModeItem = shuffleSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted repeat mode check the "off" entry.
                int idToFind = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        idToFind = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        idToFind = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(idToFind);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the request type that requestStoragePermission passed to
     * requestPermissions: 1, 2 and 3 map to the ringtone, notification and alarm types. The sound
     * is set only when the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any permission result, including codes handled by
        // the base class.
        pendingRequestType = -1;
        pendingRequestTrack = -1;

    }

    /**
     * When the screen returns from the background, ads are resumed only for expandable playlists.
     */
    @Override
    protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdManager.resume();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is handing over a non-configuration instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Saves everything onCreate restores. The description scroll is read from the live view only
	 * while dialog 2 is showing; otherwise no "TrackInfoScrollY" is written, and the restore falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The failed uri is saved so a repeated failure still skips the lookup after recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setSystemSound(int trackIndex, int type) {
        // Checks in order: external storage mounted, playlist present, index valid, item not live,
        // and telephony present when setting a ringtone. Only then is SetRingtoneService started
        // with the item, the playlist folder and the ringtone type; each failed check shows its
        // own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs a phone-capable device.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up and caches the view on first use; setting text before the layout exists is silently
     * skipped.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotalText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * Zeroes both the bar and the current-time label, as done when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrentText("0:00");
    }

    /**
     * Makes index the current item of this list and, if the adapter has an item there and the
     * service exists, hands the list to the service with autoplay off and sends a play intent for
     * that index.
     */
    private void playQueueItem(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The adapter lookup only guards against an index with no row; the service is told the
        // index, not the item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
            startService(playIntent);

            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // An unbound service is bound with the play intent, and onServiceConnected later
            // refreshes the controls; a bound one has them refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Before API 23 the write-settings permission does not exist, so the method returns true; from
     * API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True when TelephonyManager reports any phone type other than NONE, which a Wi-Fi-only device
     * reports; true as well when the service is unavailable.
     */
    private boolean isPhoneCapable() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * First link of the permission chain: it stores the request, then offers to open the system
     * write-settings screen for this package. A refusal or cancel clears the request, while
     * acceptance continues in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Second link: it stores the request and, if storage permission is missing, either shows a
     * rationale dialog or prompts directly using the request type as the request code. If the
     * permission is already granted, the sound is set immediately and the request cleared.
     */
    private void requestStoragePermission(final int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request type is used as the request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio177985.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Request types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
            // other value does nothing.
            switch (requestType) {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Returns the localized name of a RingtoneManager type for error messages, and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        String value = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                value = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                value = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                value = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return value;
    }

    /**
     * Empty or null text shows nothing.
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

    /**
     * statusText is updated even when the view cannot be found yet, so the title still survives a
     * save and restore.
     */
    private void setTrackTitle(String text) {
	    statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Binds AudioService with a START intent unless a bind is already bound or pending, binds the
	 * cache service, registers the three local receivers if absent, and refreshes the controls
	 * from whatever state is already known.
	 */
	@Override
    protected void onStart()
    {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
			// This local shadows the playerType field, so the START intent always carries player
			// type 0.
			int playerType = 0;
			Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", playerType);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound as well; its sync task starts once it is connected.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so there is exactly one registration per start and stop cycle.
		if (audioServiceReceiver == null )
        {
			IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

		if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With the service not yet connected, this shows the stopped state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
	}

    /**
     * A fixed file name is used, so every component that opens this name reads the same stored
     * shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences preferences = getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when nothing is stored. Enum.valueOf
     * throws for a stored name that is not a RepeatMode constant, and the playlist and service
     * fallbacks are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String rawMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(rawMode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    /**
     * Same lookup as getRepeatMode, using the key "PLAYLIST_MODE" with a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String rawMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(rawMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example an empty list or one row taller
            // than the screen, and position 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            // These are the activity's own preferences, separate from getAudioPreferences;
            // refreshTrackList reads "listIndex" back from here.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        String playbackState = playlist.playerState.name();
                        editor.putString("playerState", playbackState);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }

        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
	    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services, unregisters all three receivers and drops cached views, leaving
	 * everything ready for the next onStart.
	 */
	@Override
    protected void onStop()
    {
		super.onStop();

        if (playlistExpandable) {
            if (!Audio177985_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset together with serviceBound so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The views are dropped and looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

	@Override
    protected void onUserLeaveHint() {
	}

    /**
     * Installs a placeholder playlist, built with the same key and the stored modes, as the
     * manager's current playlist, then asks the manager to expand the track arrays and save the
     * result. The outcome arrives as PLAYLIST_EXPANDED or ERROR, either of which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent manageIntent = new Intent("pro.holy.bible.king.james.Audio177985.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177985_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio177985/playlist_513723_552196_177985";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist placeHolderPlaylist = expander.build();
        // The manager is handed the placeholder before the intent is sent, so the expansion has a
        // playlist carrying this key and these modes to work from.
        Audio177985_PlaylistManager.setCurrentPlaylist(placeHolderPlaylist);

        manageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177985_track_files);
        manageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177985_track_titles);
        manageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177985_track_descriptions);
        manageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177985_track_types);
        manageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177985_playlist.json");
        // The expanded list is written to the same JSON file that the LOAD action in onCreate
        // reads.
        manageIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(manageIntent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter on first call, or points the existing one at the current playlist, then
     * scrolls to the saved position and consumes any pending autoplay request.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity as both its context-menu listener and its click
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177985));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int savedListIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        // Autoplay starts only when the service is stopped, or paused on a different playlist. For
        // example, if the service is playing another list, autoPlayTrack is still reset but
        // nothing starts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playQueueItem(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no request pending, the method returns here and skips the final reset.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playQueueItem(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so it must be set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("pro.holy.bible.king.james.Audio177985.PlaylistManager.action.SAVE", null, this, Audio177985_PlaylistManager.class);
        savePlaylistIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177985_playlist.json");
        Audio177985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request so onCreateOptionsMenu starts it once the menu is built.
	 */
	private void startRefreshSpin() {
        boolean alreadyRunning = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            alreadyRunning = false;
        }
        else {
            // the menu item does not exist yet; start once it is created
            alreadyRunning = true;
        }
        // The flag is true only when the start had to be deferred.
        startProgressWhenReady = alreadyRunning;
	}

    /**
     * Collapses the action view if present and always clears any deferred request.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

	/**
	 * Redraws the controls from the service. When the service holds this playlist, the bar gets
	 * the duration and position, the title and times are filled, polling starts while playing, and
	 * a seek listener is attached. Otherwise everything is disabled and reset to the no-track
	 * state.
	 */
	private void refreshPlaybackUi() {
        // The bar is looked up again on every call, because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // audioService can only be dereferenced in this branch.
            boolean playbackSynced = (audioService != null && isCurrentPlaylistPlaying());
            if (playbackSynced) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when there is no cached
                    // title view, no status text, or the no-track placeholder, so an error message
                    // set by the receiver stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeString = "";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormat.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setTimeCurrentText(timeString);
                    // A duration of -1 leaves the total time at 0:00.
                    int duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1) {
                        timeString = TimeFormat.format(duration);
                    }
                    setTimeTotalText(timeString);
                    // Starts the once-per-second polling, which ends by itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist; the
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrentText(TimeFormat.format(progress));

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
            else {
                // Another playlist is playing or none is, so this screen shows a disabled, zeroed
                // player and redraws the list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrentText("0:00");
                setTimeTotalText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // The blink starts only if the current-time view has already been cached, which
                // setTimeCurrentText above ensures when the view exists.
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the blinker with the view visible; titleBlinker.stop is called elsewhere when the
     * service reports Paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets accentColor from the given tint, or, for -1, from the toolbar theme's primary text
     * color, and derives secondaryColor from the theme's secondary text color. Playback controls
     * and time labels get the accent color and the shuffle and repeat indicators the secondary
     * color.
     */
    private void applyToolbarTheme(int tintColor) {
        // When the theme attribute is absent and the tint is -1, accentColor keeps its previous
        // value.
        if (tintColor == -1) {
            int paletteTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, paletteTheme));
                accentColor = tintColor;
            }
        }
        else {
            accentColor = tintColor;
        }
        // The secondary color equals the accent unless a toolbar theme supplies its own secondary
        // text color.
        secondaryColor = accentColor;

        int paletteTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, paletteTheme), accentColor);
        }

        // Icons are found by id here rather than through the cached fields, so this works before
        // those fields are set.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeHeader = (TextView)findViewById(R.id.time_total);
        if (totalTimeHeader != null) {
            totalTimeHeader.setTextColor(accentColor);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to PlaylistManager results: a loaded or expanded list replaces the activity's
     * playlist and is synced to the service and the screen; "not loaded" triggers an expansion
     * from resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decides whether the new list is also handed straight to the service after
            // syncServicePlaylist has run.
            boolean updateService = true;
            if ("pro.holy.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so updateService becomes false when there is no
                // service, or when the service holds a playlist different from this screen's
                // previous one. The check runs before playlist is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static slot rather than in the
                // intent; nothing happens if it is empty.
                Playlist loadedPlaylist = Audio177985_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist field already holds the new list here, which
                    // syncServicePlaylist relies on.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager, with the stored modes
                    // applied.
                    savePlaylist();
                    // audioService is non-null here, because updateService stayed true only when
                    // it existed.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldRefreshPlaybackUi();
                    refreshPlaybackUi();
                    isDebugEnabled();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                    canLaunchDownloadListener();
                }
                return;
            }
            // With no saved playlist, the list is expanded from the resource arrays, and that also
            // saves it.
            if ("pro.holy.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as a load, without saving it back, since the expand request already
            // asked the manager to save.
            if ("pro.holy.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio177985_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    canLaunchDownloadListener();
                }
                // The spinner stops whether or not a playlist was produced.
                stopRefreshSpin();
                return;
            }
            // The first clause can only exclude PLAYLIST_SAVED, so this branch runs exactly for
            // ERROR.
            if (!"pro.holy.bible.king.james.Audio177985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "pro.holy.bible.king.james.Audio177985.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf requires the status extra to name a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything, by stopping the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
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
            canLaunchDownloadListener();
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this screen's
     * playlist, so another playlist's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // Each state change updates buttons, blink and bar, then redraws the list so row
            // indicators follow the service.
            if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to hold a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    // A stop resets the bar, and blanks a real title but keeps the no-track
                    // placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing triggers a full refresh, which also restarts the position polling.
                    case Playing:
                        shouldRefreshPlaybackUi();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Pause stops the blinker and shows the play button.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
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
            // The broadcast position goes to the bar and label directly; nothing is done while the
            // bar is not cached.
            if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormat.format(position));
                    return;
                }
                isDebugEnabled();
                return;
            }
            if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();
                String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // An empty or missing text becomes the no-track string. While the service is
                    // stopped and a real title is shown, the new text is blanked, so a stopped
                    // player does not display a track title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // The first clause only excludes TRACK_CHANGED, so this branch runs exactly for ERROR;
            // the message replaces the title.
            if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache entries of the playlist's tracks with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist,
         * services and helpers from the background thread through this field.
         */
        Audio177985 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Queued downloads are started only while on Wi-Fi.
                boolean canDownload = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    // Entries are matched against the service's current item only when the service
                    // holds this playlist; otherwise the empty item stands in, so no entry counts
                    // as current.
                    boolean matchesCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = matchesCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    dataChanged = false;
                    // The loop checks isCancelled on every track, so onStop can end a long scan
                    // early.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.isSameAs(currentItem);
                            // Only tracks that already have a cache entry are reconciled; others
                            // are left without an entry.
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem status = activity.cacheService.getItem(uri);
                                if (status.downloaded) {
                                    // The downloaded flag is kept only when the file still exists.
                                    // Otherwise the flag is cleared.
                                    if (!activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // set when the file exists, or is reset to NONE when it does
                                    // not.
                                    if (activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = status.state;
                                // state is read from the entry fetched above, before the updates
                                // in this iteration.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesCurrentPlaylist || !matches)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is marked STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; in any other state the entry is left as it
                            // is.
                            if (matchesCurrentPlaylist && matches) {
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
                                activity.cacheService.setItemStatus(uri, newState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and the files on disk are
                    // reconciled; play states are left alone.
                    int numTracks = activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem status = activity.cacheService.getItem(uri);
                                // A downloaded entry whose file exists needs no change and is
                                // skipped before dataChanged is set.
                                if (status.downloaded) {
                                    if (activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Entries that are neither flagged nor in DOWNLOADED state are
                                    // skipped.
                                    if (status.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The flag is boxed because the task is a raw AsyncTask whose result type is Object.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground; the list is redrawn only when an entry
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean result = (Boolean)o;
            // The cast assumes doInBackground's Boolean result.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
