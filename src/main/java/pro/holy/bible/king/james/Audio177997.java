/*
 * Shows a playlist of audio tracks with a control bar, and drives playback through a bound
 * AudioService and a bound AudioCacheService. On start it binds both services and registers three
 * local broadcast receivers. Service state broadcasts update the seek bar, the play/pause buttons
 * and the title. Playlist manager broadcasts replace the playlist and hand it to the service. The
 * playlist is either requested from Audio177997_PlaylistManager (loaded from a JSON file or
 * expanded) or built directly from resource arrays. Track info, ringtone, share and cache actions
 * arrive through the list's context menu, while shuffle and repeat modes persist in shared
 * preferences; onStop undoes all bindings and registrations so each onStart starts fresh.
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
 * Acts as the click listener for the control bar and as both callbacks of PlaylistAdapter, so row
 * taps and row context menus are routed back into this activity.
 */
public class Audio177997 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds asks it whether
     * ads are enabled.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
    /**
     * serviceBindRequested stops onStart and playTrack from binding a second time while a bind is
     * still pending; onStop clears it together with serviceBound. The three allowed flags decide
     * which ringtone-style entries the context menu adds and which selections
     * onContextItemSelected honors.
     */
    private boolean serviceBindRequested = false, serviceBound = false, ringtoneAllowed = false, notificationAllowed = false;
    /**
     * shareInMenu decides whether onCreateOptionsMenu pins the share item to the toolbar or
     * removes it.
     */
    private boolean alarmAllowed = false, shareAllowed = true, shareInMenu = true;
    /**
     * True while the track info dialog is open; it is saved across recreation and decides whether
     * onPrepareDialog fills that dialog at all.
     */
    boolean showingTrackInfo;
    private boolean startPlayback;
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that the refresh spinner was wanted before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private boolean refreshing;
    private boolean blinkVisible = false;
    /**
     * Decides whether the refresh item survives in the options menu; it is only set when the
     * playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * URL of the last live stream whose info fetch reported a negative progress code. A later
     * request for the same URL skips the fetch and shows empty stream metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * Both colors start at the same fixed value until applyThemeColors replaces them.
     * autoPlayTrack is -1 unless the launching intent names a track, and displayRotation is read
     * once in onCreate.
     */
    private int accentColor = -536870913, secondaryColor = -536870913, autoPlayTrack = -1, displayRotation = -1;
    /**
     * Carry a ringtone request across the settings screen and the permission dialog; -1 in either
     * field means no request is pending.
     */
    private int pendingRingtoneType = -1, pendingTrackIndex = -1;
    /**
     * currentTrackIndex only feeds the DisplayNames fallback used by sharing. trackInfoScrollY is
     * the scroll offset of the track info dialog, restored after recreation.
     */
    int currentTrackIndex = -1, trackInfoScrollY;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private CacheRequest cacheListener;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private PlayerType playerMode = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * The task currently fetching track info. The progress dialog's cancel listener and onDestroy
     * cancel it through this reference.
     */
    TrackInfoTask trackInfoTask;
    private String statusText;
    /**
     * Created while the activity is constructed on the main thread, so the runnables that
     * listeners post here change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The item whose info is being fetched. It is saved in the instance state so that dialog 3 can
     * restart the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * Text shown by the track info dialog. Both loaders fill these fields, the instance state
     * saves them, and onPrepareDialog reads them.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private int controlsColor;

    /**
     * Each tick shows or hides the elapsed-time view and flips blinkVisible, so successive ticks
     * alternate while playback is paused; resetBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( (blinkVisible?View.VISIBLE:View.INVISIBLE) );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Both buttons share one handler, so the handler must switch on the button id. The cancel
     * handler covers dismissal by back press or outside touch, which fires neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton(android.R.string.yes, buttonHandler )
                .setNegativeButton(android.R.string.no, buttonHandler )
                .setOnCancelListener( cancelHandler )
                .create()
                .show();
    }

    /**
     * Builds the track info for a live stream from its stream metadata and shows dialog 2. The
     * task and pending item are cleared first, so a later cancel of the progress dialog finds
     * nothing to stop. The dialog work is posted to the handler.
     */
    void loadTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the "getting track info" progress dialog before the result dialog
                    // opens.
                    removeDialog(3);
                    Audio177997 activity = Audio177997.this;
                    String delimiter;
                    // A null result or the shared empty instance (compared by identity) gives just
                    // the item title and an empty stream block, which hides that section.
                    if (( metadata == null ) || ( metadata == StreamMetadata.empty() )) {
                        activity.trackInfoTitle = item.title;
                        delimiter = "";
                    } else {
                        delimiter = System.getProperty("line.separator");
                        // With a line separator of "\n", a title of Radio and a song title of Tune
                        // give "Radio\n\nTune"; an empty song title leaves only the item title.
                        activity.trackInfoTitle = (( metadata.getSongTitle().length() > 0 ) ? (item.title + delimiter + delimiter + metadata.getSongTitle()) : item.title);
                        // The delimiter variable is reused to build the stream block: an online or
                        // offline line (any nonzero status counts as online), then current, peak
                        // and max listeners, then bitrate, one per line.
                        delimiter = activity.
                                getString((metadata.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + delimiter +
                                activity.
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delimiter +
                                activity.
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter +
                                activity.
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter +
                                activity.
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    activity.trackInfoShoutcast = delimiter;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // streams.
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = item.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields above into the
                    // dialog's views.
                    Audio177997.this.showDialog(2);
                    // The analytics label depends only on whether this URL differs from
                    // lastBadHtml.
                    Analytics.logEvent( "Audio", "Show Track Info", (isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html") );
                }
            });
        }
    }

    /**
     * Dismisses the progress dialog after the asset file for a track could not be opened.
     */
    private class AssetErrorRunnable implements Runnable {
        Audio177997 activity;
        AudioItem item;
        AssetErrorRunnable(Audio177997 _activity, AudioItem _item) { activity = _activity; item = _item; }
        @Override
        public void run()
        {
            activity.removeDialog( 3 );
        }
    }

    /**
     * Dismisses the progress dialog when there is no item or the fetch threw.
     */
    private class NullItemRunnable implements Runnable {
        Audio177997 activity;
        NullItemRunnable(Audio177997 _activity) { activity = _activity; }
        @Override
        public void run()
        {
            activity.removeDialog(3);
        }
    }

    /**
     * Dismisses the progress dialog and records the URL as lastBadHtml, so the next info request
     * for the same stream goes straight to empty metadata.
     */
    private class ShowTrackInfoRunnable implements Runnable {
        Audio177997 activity;
        String url;
        ShowTrackInfoRunnable(Audio177997 _activity, String _url) { activity = _activity; url = _url; }
        @Override
        public void run()
        {
            activity.removeDialog(3);
            // A null URL, or one already recorded, leaves lastBadHtml unchanged.
            if ( activity.isDifferentFromLastBad( url ) ) {
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Receives StreamInfoTask callbacks for live items and forwards them to the activity: results
     * go through loadTrackInfo, and failures clear the pending state.
     */
    private class StreamLoadListener implements StreamInfoTask.ResultListener
    {
        Audio177997 activity;
        AudioItem item;

        StreamLoadListener(Audio177997 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(StreamMetadata metadata)
        {
            activity.loadTrackInfo(this.item, metadata);
        }

        @Override
        public void onProgress(String url, int code)
        {
            // Non-negative progress codes are ignored; only a negative code is treated as a failed
            // fetch.
            if ( code >= 0 ) return;
            activity.pendingItem = null;
            activity.trackInfoTask = null;
            if ( activity.handler != null ) {
                activity.handler.post( new ShowTrackInfoRunnable( activity, url) );
            }
        }

        /**
         * Clears the pending fetch, posts the dialog dismissal, and logs either the exception
         * message or a fixed label when no exception object was given.
         */
        public void runException(AudioItem item, Exception e)
        {
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            if ( activity.handler != null ) {
                activity.handler.post( new NullItemRunnable(activity) );
            }
            Analytics.logEvent("Audio", "Show Track Info", ((e == null) ? "Error (exception null)" : e.getLocalizedMessage()));
        }
    }

    /**
     * Receives TrackInfoTask results for non-live items. Unlike loadTrackInfo, onTrackInfo touches
     * the dialogs directly instead of posting to the handler.
     */
    private class TrackInfoResultListener implements TrackInfoListener
    {
        Audio177997 activity;
        AudioItem item;
        TrackInfoResultListener(Audio177997 _activity, AudioItem _item) { activity = _activity; item = _item; }
        @Override
        public void onTrackInfo(TrackMetadata metadata)
        {
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
            // A null result only dismisses the progress dialog and shows no info dialog.
            if ( metadata != null ) {
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
                // An empty stream block keeps the stream section hidden for file tracks.
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        }

        /**
         * Reached when no item was available; it dismisses the progress dialog and logs a fixed
         * error label.
         */
        public void runUnknown(AudioItem item)
        {
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            if ( activity.handler != null ) {
                activity.handler.post( new NullItemRunnable(activity) );
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }

        public void runException(AudioItem item, Exception e)
        {
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            if ( activity.handler != null ) {
                activity.handler.post( new NullItemRunnable(activity) );
            }
            Analytics.logEvent("Audio", "Show Track Info", ((e == null) ? "Error (exception null)" : e.getLocalizedMessage()));
        }
    }

    // builds the "listening to" share text for a track
    private String describeTrack(AudioItem item)
    {
        // Stays empty when the item is null. The listening_to resource still wraps it below, so
        // callers get the template with an empty argument.
        String itemDescription = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts that are present go inside the parentheses, joined with ", ". For
                // example, title Song with artist Choir and album Live gives "Song (Choir, Live)";
                // with album Live alone it gives "Song (Live)".
                if ( hasArtist || hasAlbum || hasYear ) {
                    title = title + " (";
                    if ( hasArtist ) {
                        title = title + artist;
                        if ( hasAlbum ) {
                            title = title + ", " + album;

                        }
                        if ( hasYear ) {
                            title = title + ", " + year;
                        }
                    } else {
                        if ( hasAlbum ) {
                            title = title + album;
                            if ( hasYear ) {
                                title = title + ", " + year;
                            }
                        } else if ( hasYear ) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                // Shareable items also get their URI appended after one space, so the shared text
                // carries a link.
                if ( item.isShareable() ) {
                    if ( title.length() > 0 ) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                itemDescription = title;

            } else {
                String fileName = item.uri;
                if ( fileName != null && fileName.length() > 0 ) {
                    itemDescription = item.uri;
                }
            }
        }
        return getString( R.string.listening_to, itemDescription );
    }

    private void updatePlaybackUi() // update seek bar, play/pause buttons and track title
    {
        // The seek bar is looked up again on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            // Live values are shown only when the bound service is playing this activity's
            // playlist; any other case falls through to the reset state below.
            if ((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if ( audioService.hasTrack() ) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when there is no cached view, no
                    // status, or the status still says no track. This keeps a title set by a
                    // broadcast, such as an error message, from being overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seek, duration;
                    String time;
                    seek = audioService.getPosition();
                    // A position of -1 means the service has none, so the bar and the label fall
                    // back to zero.
                    if ( seek != -1 ) {
                        seekBar.setProgress( seek );
                        time = TimeFormat.format(seek);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    duration = audioService.getDuration();
                    if ( duration != -1 ) {
                        time = TimeFormat.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime( time );
                    // Starts the once-per-second progressUpdater loop; the loop reposts itself
                    // only while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on each refresh. A user drag seeks the service only
                // while it plays this playlist, but the elapsed-time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ( fromUser && (audioService != null) ) {
                            // set the service position
                            if ( isServicePlayingPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            // update the UI
                            setCurrentTime( TimeFormat.format(progress) );
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                boolean isPlaying = (audioService != null) && audioService.isPlaying();
                updatePlayPauseButtons( isPlaying );
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons( false );
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle( getString(R.string.no_track) );
                resetBlink();
                // Redraws the rows so they match the reset state. This relies on recyclerView
                // having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Central gate used across the activity: true only when the service and the playlist both
     * exist and the service's playlist counts as the same playlist.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Shows exactly one of the two buttons. Pause appears only when the caller says playback is
     * running and the service holds this playlist; in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean enableService = isPlaying && isServicePlayingPlaylist();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            if ( enableService ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            if ( enableService ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Polls the service position once a second while playing. When isPlaying turns false it stops
     * rescheduling, so the loop ends without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if ( (audioService != null) && (seekBar != null) ) {
                int seek = audioService.getPosition();
                String time;
                if ( seek != -1 ) {
                    seekBar.setProgress(seek);
                    time = TimeFormat.format(seek);
                } else {
                    // A position of -1 is passed to the bar as is, while the label shows 0:00.
                    seekBar.setProgress(seek);
                    time = "0:00";
                }
                setCurrentTime(time);
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };

    /**
     * Stops the pause blink and forces the time view visible, so it is not left hidden in the
     * middle of a blink.
     */
    private void resetBlink()
    {
        if ( (blinker != null) && (currentTimeView != null) ) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the icon, then stores its
     * name under REPEAT_MODE, which getRepeatMode reads back. commit writes synchronously. A null
     * or empty toast message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    }

    /**
     * Sets the mode on the local list and on the service's list and reshuffles both when switching
     * to SHUFFLE. The result is stored under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                // The service's list is reshuffled only when there is no local list or it does not
                // match the local one, so a list that matches the one just shuffled is not
                // shuffled a second time.
                if ( (playlist == null) ? true : !servicePlaylist.matches(playlist) ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView shuffleIcon = (ImageView) findViewById( R.id.indicator_repeat );
        if ( shuffleIcon != null ) {
            int color;
            switch (repeatMode) {
                case OFF:
                    shuffleIcon.setImageDrawable( getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp) );
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    shuffleIcon.setImageDrawable( getResources().
                            getDrawable( R.drawable.ic_repeat_one_black_24dp) );
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    shuffleIcon.setImageDrawable( getResources().
                            getDrawable( R.drawable.ic_repeat_black_24dp) );
                    // This primary-color filter is replaced by the accent filter applied after the
                    // switch, because the later setColorFilter call wins.
                    shuffleIcon.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    color = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable( getResources().
                            getDrawable( R.drawable.ic_repeat_black_24dp) );
                    shuffleIcon.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            shuffleIcon.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the secondary color. SHUFFLE keeps the current
     * drawable and only tints it with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIcon != null ) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable( getResources().
                            getDrawable( R.drawable.ic_shuffle_black_24dp) );
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable( getResources().
                            getDrawable( R.drawable.ic_shuffle_black_24dp) );
                    shuffleIcon.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            shuffleIcon.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Runs once the playback service is bound. It refreshes the control bar, reconciles the
     * service's playlist with this activity's, then performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get the audio service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // set _now playing_ area and media controls
            updatePlaybackUi();
            // A session already paused on this playlist resumes the blink, so the UI matches the
            // paused state after rebinding.
            if ( (audioService != null) && isServicePlayingPlaylist() ) {
                if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                    if ( blinker != null ) {
                        blinker.start();
                    }
                }
            }

            if ( (playlist != null) && (audioService != null) ) {
                // get the service's playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks gets this activity's list but is told not to
                // start playing on its own.
                if (( servicePlaylist == null ) || (servicePlaylist.size() == 0)) {
                    // if the service has no playlist, set it to our current one,
                    //  and tell it not to start playing
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if ( playlist.isSamePlaylist( servicePlaylist ) ){
                    // if it's the same list, use the service's copy
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null )  {
                        adapter.setPlaylist( servicePlaylist );
                    }
                }
                // A track named by the launching intent takes precedence over a plain start
                // request. Both are cleared afterwards so the play happens only once per launch.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if ( startPlayback ) {
                    playTrack(0);
                    startPlayback = false;
                }
            }
            // The icons are refreshed here because the shuffle and repeat modes can fall back to
            // the service's values now that it is bound.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service binds, it switches to the shared cache file and then merges this
     * activity's own cache file into it, in that order. A CacheSyncTask then reconciles the cache
     * entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio177997_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177997.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Marks the track as current, hands the playlist to the service, and sends a play command
     * carrying the track index. Nothing is sent when the adapter has no item at that index or the
     * service is not bound yet.
     */
    private void playTrack(int trackIndex)
    {
        if ( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ( (item != null) && (audioService != null) ) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex );
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // The play intent itself is used for binding when no connection exists, so the
            // connection callback refreshes the UI once it arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "",
                        Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * From Android M the app must be granted the system write-settings permission; older versions
     * always allow it.
     */
    private boolean canWriteSettings()
    {
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return android.provider.Settings.System.canWrite( this );
        } else {
            return true;
        }
    }

    /**
     * Counts a device as a phone when the telephony manager is missing or reports any phone type
     * other than NONE.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Remembers the pending ringtone request, then asks for confirmation. Yes opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * no or cancel drops the request.
     */
    private void requestSettingsPermission(final int ringtoneType, final int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog( getString( R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch ( button )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // user taps OK so set up the callback.
                                Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                                intent.setData( Uri.parse("package:pro.holy.bible.king.james") );
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The ringtone type (1, 2 or 3) doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound type to save.
     */
    private void requestStoragePermission(final int ringtoneType, final int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if ( ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ) {
            // When Android advises a rationale, a confirm dialog comes first, and only its yes
            // button triggers the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                showConfirmDialog( getString( R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch ( button )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // user taps OK so set up the callback.
                                        ActivityCompat.requestPermissions(Audio177997.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch ( ringtoneType ) {
                case 1:
                    saveAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Validates the request in order: external storage mounted, a playlist present, a valid index,
     * a non-live track, and a phone device when the type is ringtone. It then asks
     * SetRingtoneService to do the work, passing the item, the playlist folder and the type.
     */
    private void saveAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            if ( playlist != null ) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if ( item != null ) {
                    if ( item.type.isLive() ) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).
                                show();
                    } else if ( !isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).
                                show();
                    } else {
                        Intent intent = new Intent( this, SetRingtoneService.class);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).
                            show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();

            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).
                    show();
        }
    }

    /**
     * Listens for the set-ringtone result broadcasts registered in onStart; both recognised
     * actions are currently handled as no-ops.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ( "pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals( intentAction ) ) {
            } else if ( "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals( intentAction ) ) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * statusText is updated even when the view is missing. It is what later checks compare against
     * the no-track text, and it is saved in the instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }

    private void setCurrentTime(String text)
    {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }
    private void setTotalTime(String text)
    {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId = -1;
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return getString( resourceId );
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventPrefix()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Registers an empty expander, with this playlist's key and the saved modes, as the manager's
     * current playlist. It then sends an EXPAND request carrying the track resource arrays and
     * asks the manager to save after expanding. The result comes back as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177997.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177997_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio177997/playlist_513723_552196_177997";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandingList = expander.build();
        Audio177997_PlaylistManager.setCurrentPlaylist( expandingList );
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177997_track_files);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177997_track_titles);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177997_track_descriptions);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177997_track_types);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177997_playlist.json");
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService( intent );
        setRefreshSpinning();
    }

    /**
     * Creates the adapter on first use, passing this activity for both row listeners, and
     * otherwise swaps in the current playlist. It then scrolls to the row that saveListPosition
     * stored and performs any pending auto-play.
     */
    private void refreshPlaylistView( )
    {
        if ( recyclerView == null ) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio177997) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        // List position lives in the activity's own preferences, separate from the named file used
        // for shuffle and repeat.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            int index = prefs.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( index );
            }
        }

        if ( (playlist != null) && (audioService != null) ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                // Playback starts only if the service is stopped, or paused on a different
                // playlist, so a session paused on this list is not restarted. The request is
                // cleared either way.
                if ( audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist) ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else if ( startPlayback ) {
                boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist) ) {
                    playTrack(0);
                }
            } else {
                // With nothing requested, the method returns early and startPlayback stays as it
                // is.
                return;
            }
            startPlayback = false;
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL; valueOf throws if an unknown name was stored. The
     * playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = (prefs != null)
                ? Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) )
                : null;
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = (prefs != null)
                ? Playlist.RepeatMode.valueOf( prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) )
                : null;
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            } else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * player state and current track. Nothing is saved before the layout manager exists.
     */
    private void saveListPosition()
    {
        int index = 0;
        if ( layoutManager != null ) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == -1 ) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if ( prefEditor != null ) {
                    prefEditor.putInt("listIndex", index);
                    if ( playlist != null ) {
                        prefEditor.putString( "playerState", playlist.playerState.name() );
                        prefEditor.putInt( "currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Builds the row context menu. Each entry's group id names the action and its item id carries
     * the row position, which is how onContextItemSelected decodes the choice.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = null;
        if ( (playlist != null) && playlist.isValidIndex(position) ) {
            item = playlist.getItem(position);
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone device, the same rule saveAsRingtone
            // enforces.
            if ( ringtoneAllowed && isPhoneDevice() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationAllowed ) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmAllowed ) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareAllowed ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and reports whether anything
     * changed. The activity field must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio177997 activity;
        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean sthChanged = false;
            if (( activity.playlist != null ) && (activity.cacheService != null) ) {
                // Queued downloads are started only while Wi-Fi is connected.
                boolean downloadEnabled = NetworkUtils.isWifiConnected();
                if ( activity.audioService != null ) { // sync cache with service and current track
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // For another playlist, the empty item stands in as the current item, so no
                    // row counts as the one playing.
                    AudioItem currentItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for ( int i=0; i<size; i++ ) {
                        if ( isCancelled() ) {
                            break;
                        }
                        AudioItem item = (AudioItem) activity.playlist.getItem(i);
                        if ( item != null ) {
                            String url = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);
                            if ( activity.cacheService.hasEntry(url) ) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // first resolve pinning with download state
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (((activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0))
                                            ? new File(activity.cacheService.getFilePath(url)).exists()
                                            : false);
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        sthChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (((activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0))
                                            ? new File(activity.cacheService.getFilePath(url)).exists()
                                            : false);
                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    sthChanged = true;
                                }

                                // now enqueue downloads and stop streams
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued, cacheable, non-live tracks start downloading now.
                                if ( downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED) ) {
                                    if ( item.isCacheable() && !item.type.isLive() ) {
                                        activity.cacheService.downloadFile( item.uri );
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ( !isSamePlaylist || !isSameItem ) {
                                        activity.cacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
                                        sthChanged = true;
                                    }
                                }
                            }

                            // if we're playing/paused/streaming, update playback state
                            if ( isSamePlaylist && isSameItem ) { // correct list and track, sync playing state
                                CacheItem.CacheState cacheState;
                                if ( activity.audioService.isPlaying() ) {
                                    cacheState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if ( activity.audioService.isPaused() ) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemStatus( url, cacheState );
                                sthChanged = true;
                            }
                        }
                    }
                } else { // service is unavailable, just sync cache db with files and options
                    int size = activity.playlist.size();
                    for ( int i=0; i<size; i++ ) {
                        if ( isCancelled() ) {
                            break;
                        }
                        AudioItem item = (AudioItem) activity.playlist.getItem(i);
                        if ( item != null ) {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (((activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0))
                                            ? new File(activity.cacheService.getFilePath(url)).exists()
                                            : false);
                                    if (!fileExists) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        sthChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (((activity.cacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0))
                                            ? new File(activity.cacheService.getFilePath(url)).exists()
                                            : false);
                                    if (fileExists) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    sthChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(sthChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Skips the redraw when cancelled (onStop cancels the task) or when nothing changed.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean sthChanged = (Boolean) result;
            if ( (!isCancelled()) && sthChanged ) {
                if (activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A background of -1 leaves the control bar color unchanged; the accent color is always passed
     * on to applyThemeColors.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor)
    {
        if ( backgroundColor != -1 ) {
            controlsColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor( controlsColor );
            }
        }
        applyThemeColors( accentColor );
    }

    /**
     * Applies playback broadcasts from the service to the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so they cannot
            // overwrite this screen.
            if ( !isServicePlayingPlaylist() ) {
                return; // ignore broadcasts while the service plays another playlist
            }

            if ( "pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals( intentAction ) ) {
                String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
                intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or unknown, so the service must
                // send a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // While preparing, the new title appears at once and the pause button shows
                    // before audio starts.
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons( true );
                        resetBlink();
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime( "0:00" );
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        resetBlink();
                        break;
                    // Pausing starts the blink; Preparing, Playing and Stopped all reset it.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( blinker != null ) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons( false );
                        resetBlink();
                        // On stop the title is blanked unless it already reads no track.
                        if ( (statusText != null) && !statusText.equals(getString(R.string.no_track) ) ) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playback markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals( intentAction ) ) {
                if ( seekBar != null ) {
                    int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ( "pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( intentAction ) ) {
                String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message. A non-empty text that arrives while
                // the service is stopped is blanked when the status is not already no track.
                if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) ) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ( (audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) ) {
                        if ( (statusText != null)
                                && !statusText.equals( getString(R.string.no_track) )) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ( "pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals( intentAction ) ) {
            } else if ( "pro.holy.bible.king.james.broadcast.ERROR".equals( intentAction ) ) {
                String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local one and is
     * pushed to the service; a missing file triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ( "pro.holy.bible.king.james.Audio177997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( intentAction ) ) {
                // is the service playing the playlist before the update?
                boolean servicePlaylistMatches = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the list through a static slot, and the modes saved in
                // preferences override whatever the list carries.
                Playlist loadedPlaylist = Audio177997_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist();
                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
                    // Only the loaded path saves here; the expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if ( servicePlaylistMatches ) {
                        // set the service's list to the new playlist, but don't start playing
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ( (audioService != null) &&
                            isServicePlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                        if ( blinker != null ) {
                            blinker.start();
                        }
                    }
                }
            } else if ( "pro.holy.bible.king.james.Audio177997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction) ) {
                expandPlaylist();
            } else if ( "pro.holy.bible.king.james.Audio177997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( intentAction ) ) {
                // is the service playing the playlist before the update?
                boolean servicePlaylistMatches = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177997_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist();
                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
                    if ( servicePlaylistMatches ) {
                        // set the service's list to the new playlist, but don't start playing
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded list arrived.
                stopRefreshSpinning();
            } else if ( "pro.holy.bible.king.james.Audio177997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( intentAction ) ) {
            } else if ( "pro.holy.bible.king.james.Audio177997.PlaylistManager.broadcast.ERROR".equals( intentAction ) ) {
                String statusName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has a visible
                    // effect, stopping the spinner.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf( statusName );
                    switch ( statusCode ) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinning();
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

        /**
         * Carries the service's position over to a freshly loaded list before the service is
         * handed that list. If the service's list is a different playlist, the method returns
         * without handing anything over.
         */
        private void syncServicePlaylist( )
        {
            if ( (audioService != null) && (playlist != null) ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null ) {
                    Playlist.prepare();
                    if ( !servicePlaylist.matches( playlist ) ) {
                        if ( !servicePlaylist.isSamePlaylist( playlist ) ) {
                            return;
                        }
                        // use the service's playlist trackIndex
                        int newTrackIndex = servicePlaylist.getCurrentIndex();
                        // The service's index is kept only if the new list has the service's
                        // current item at that index. Otherwise the item is searched for, first by
                        // item and then by URI. For example, with index 3 and a track inserted
                        // earlier in the list, the search finds it at 4.
                        if ((newTrackIndex == -1)
                                || !AudioItem.areSame(playlist.getItem(newTrackIndex),
                                audioService.getCurrentItem())) {
                            // look up the service's current item in the new playlist
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                newTrackIndex = playlist.indexOf(currentItem);
                                if ( newTrackIndex == -1 ) {
                                    newTrackIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                newTrackIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(newTrackIndex)) {
                            playlist.setCurrentIndex(newTrackIndex);
                        }
                    }
                    // The loaded list takes over the service's player state, so it shows what the
                    // service is actually doing.
                    playlist.playerState = audioService.getState();
                }
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Puts the list in the manager's static slot before sending SAVE, so the manager writes this
     * list to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("pro.holy.bible.king.james.Audio177997.PlaylistManager.action.SAVE", null,
                this, Audio177997_PlaylistManager.class);
        intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177997_playlist.json");
        Audio177997_PlaylistManager.setCurrentPlaylist( playlist );
        startService(intent);
    }

    /**
     * Saves the track info dialog content and the pending fetch, reading the dialog's scroll
     * offset live from its view. The refresh flags and the status text are saved with them.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean( "ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt( "TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshing);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the control bar and the list, restores saved state, then either asks the playlist
     * manager for the list or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177997_activity_title);

        // add control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if ( inflatedView == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // control panel widgets
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( indicatorShuffleButton != null ) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( indicatorRepeatButton != null ) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout; it is used without null checks elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was open or a fetch was in flight before recreation; it
        // decides the max age sent with the load request below.
        boolean trackInfoPending;
        if ( savedInstanceState != null ) {
            trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null ) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so recreation does not play it again.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayback = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // manager. Otherwise the list is built synchronously from the resource arrays and shown at
        // once.
        if ( !Audio177997_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio177997_track_types, R.array.Audio177997_track_files);
            if ( playlistExpandable ) {
                needRefreshAction = true;
                long maxAge = 0;
                // The load request carries a max age of 86,400,000 ms, one day; while track info
                // is pending it carries 0 instead.
                if ( !showingTrackInfo && !trackInfoPending ) {
                    maxAge = 1000 * 60 * 60 * 24; // reload if older than one day
                }
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177997.PlaylistManager.action.LOAD", null,
                        this, Audio177997_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177997_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService( loadIntent );
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio177997/playlist_513723_552196_177997";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio177997_track_files, R.array.Audio177997_track_titles,
                        R.array.Audio177997_track_descriptions, R.array.Audio177997_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While a load is already running, the flags are set only on first creation, and the
            // list arrives later through the manager's broadcast.
            if ( savedInstanceState == null ) { // the first time
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio177997_track_types, R.array.Audio177997_track_files);
                needRefreshAction = playlistExpandable;
            }
            if ( Audio177997_PlaylistManager.isExpanding(this) ) {
                setRefreshSpinning();
            }
        }

        // stream audio using media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById( R.id.contentAdLayout );
        AdManager.load();

        Display displayInfo = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( displayInfo != null ) {
            displayRotation = displayInfo.getRotation();
        }

        applyThemeColors( -1 );
    }

    /**
     * With -1 the accent comes from the toolbar theme's primary text color, and if that theme
     * attribute is missing the previous accent stays. The secondary color comes from the theme
     * too, or else equals the accent. It then tints every control: the indicators get the
     * secondary color and the rest get the accent.
     */
    private void applyThemeColors(int accentColor)
    {
        if ( accentColor == -1 ) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if ( styleId != 0 ) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        this.secondaryColor = this.accentColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if ( styleId != 0 ) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), this.accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if ( playView != null ) {
            playView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if ( pauseView != null ) {
            pauseView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if ( titleView != null ) {
            titleView.setTextColor( this.accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if ( currentView != null ) {
            currentView.setTextColor( this.accentColor );
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if ( prevView != null ) {
            prevView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if ( nextView != null ) {
            nextView.setColorFilter( this.accentColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffleView != null ) {
            shuffleView.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatView != null ) {
            repeatView.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if ( totalView != null ) {
            totalView.setTextColor( this.accentColor );
        }
    }

    /**
     * Play sends the current index to the service. Pause and stop send service commands. Previous
     * and next go to the service only when it plays this list; otherwise they just move the local
     * index and redraw. The mode icons toggle shuffle and cycle repeat through OFF, ONE_TRACK and
     * ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        // do something based on the button
        if ( view != null ) {
            int viewId = view.getId();
            if ( viewId == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "pro.holy.bible.king.james.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "pro.holy.bible.king.james.extra.PLAYER_TYPE", 0 );
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio177997_activity_title);
                    Analytics.logEvent( "Audio", "Play", "Audio177997");
                }
            } else if ( viewId == R.id.pause ) {
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getPauseAction(), null,
                            this, audioService.getClass() );
                    startService(intent);
                }
            } else if ( viewId == R.id.stop ) {
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() );
                    startService(intent);
                }
            } else if ( viewId == R.id.prev ) {
                if ( isServicePlayingPlaylist() ) {
                    Intent intent = new Intent( audioService.getPreviousAction(), null,
                            this, audioService.getClass() );
                    startService(intent);
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if ( viewId == R.id.next ) {
                if ( isServicePlayingPlaylist() ) {
                    Intent intent = new Intent( audioService.getNextAction(), null,
                            this, audioService.getClass() );
                    startService(intent);
                } else {
                    if ( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if ( viewId == R.id.indicator_shuffle ) {
                Playlist.ShuffleMode newMode,
                        currentMode = getShuffleMode();
                String toastMessage;
                if ( currentMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, toastMessage);
            } else if ( viewId == R.id.indicator_repeat ) {
                Playlist.RepeatMode newMode, currentMode = getRepeatMode();
                String toastMessage;
                switch (currentMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newMode, toastMessage);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio177997_activity_title);
    }

    /**
     * Ads depend on the shared static helper.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return Audio177997.adHelper.isEnabled(this, "none");
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        findViewById( R.id.contentAdLayout );
        AdManager.load();
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if ( trackIndex < 0 ) {
            return;
        }
        playTrack(trackIndex);
        getEventPrefix();
        getString(R.string.Audio177997_activity_title);
        Analytics.logEvent( "Audio", "Play", "Audio177997");
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
     * permission is now granted, the pending request moves on to the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if (( pendingRingtoneType != -1 ) && ( pendingTrackIndex != -1 )) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id carries the row position and the group id the action, as set in
     * onCreateItemContextMenu. Groups that break out of the switch still return true, so the
     * selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if ( trackIndex == -1 ) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch ( group ) {
            case 1: // ringtone
                if ( ringtoneAllowed ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if ( notificationAllowed ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if ( alarmAllowed ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            // Shares describeTrack's text as plain text; the DisplayNames fallback applies only
            // when that text is empty.
            case 4: // share
                if ( shareAllowed ) {
                    Intent shareTextIntent = null;
                    String fileName;
                    if ( this.playlist != null ) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if ( audioItem != null ) {
                            fileName = describeTrack(audioItem);
                            if ( fileName.length() == 0 ) {
                                fileName = getString(R.string.listening_to,
                                        DisplayNames.getName(this, this.currentTrackIndex));
                            }
                            shareTextIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareTextIntent.setType("text/plain");
                            shareTextIntent.putExtra(android.content.Intent.EXTRA_TEXT, fileName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).
                                    show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                    if (shareTextIntent != null) {
                        startActivity(shareTextIntent);
                        return true;
                    }
                }
                break;

            // Only records the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case 6: // track info
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null ) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Asks the cache to download the track and then start playback through a prepared play
            // PendingIntent. That intent carries the playlist id, the manager prefix, the title
            // and a second PendingIntent that reloads the playlist file.
            case 11: // download and play
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() ) {
                        // The load and play PendingIntents each take a fresh request code from
                        // RequestCodes.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if ( currentPlaylist != null ) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177997_PlaylistManager.getActionPrefix());
                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio177997_PlaylistManager.createLoadIntent(this,
                                "Audio177997_playlist.json");
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With a bound cache service the download is started directly; otherwise a
                        // DOWNLOAD intent carries the same autoplay PendingIntent.
                        if ( service != null ) {
                            if ( cacheService != null ) {
                                cacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio177997_activity_title);
                            Analytics.logEvent( "Audio", "Play", "Audio177997");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).
                                show();
                        return true;
                    }
                }
                break;

            // Same route as above but without autoplay.
            case 12: // download
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() ) {
                        if ( cacheService != null ) {
                            cacheService.downloadFile(audioItem.uri);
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

            // Cancelling needs the bound cache service; without one the selection falls through.
            case 13: // cancel download
                if ( playlist != null && cacheService != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null ) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15: // play
                playTrack(trackIndex);
                getEventPrefix();
                getString(R.string.Audio177997_activity_title);
                Analytics.logEvent( "Audio", "Play", "Audio177997");
                return true;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case 16: // pause
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17: // stop
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // For the service's current track this seeks to zero and resets the saved cache
            // progress. For any other track only the saved progress is reset. The rows redraw only
            // when something changed.
            case 18: // rewind to start
                if ( audioService != null && playlist != null ) {
                    boolean changed = false;
                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if ( cacheService != null ) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if ( cacheService != null ) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if ( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // delete cached file
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null ) {
                        if ( cacheService != null ) {
                            cacheService.deleteFile(audioItem.uri);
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

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView for onPrepareDialog;
     * dismissing it in either way clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog( int dialogId )
    {
        switch ( dialogId )
        {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int view)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Dialog 2 copies the saved fields into the view, hiding each section's heading, divider and
     * text when its value is empty. Dialog 3 starts a fetch for pendingItem each time it is
     * prepared, so a dialog shown again after recreation fetches again.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch ( dialogId )
        {
            case 2:
                if ( !( showingTrackInfo && (trackInfoView != null)) ) {
                    return;
                }
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title is replaced by the no-title message.
                    String title = ((trackInfoTitle == null)
                            || (trackInfoTitle.length() == 0))
                            ? getString(R.string.track_has_no_title)
                            : trackInfoTitle;
                    text.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View metadataHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.VISIBLE);
                    }
                    if (metadataLine != null) {
                        metadataLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (metadataHeading != null) {
                        metadataHeading.setVisibility(View.GONE);
                    }
                    if (metadataLine != null) {
                        metadataLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll offset is applied after layout, because the content
                            // height is not known until the text has been measured.
                            scroll.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if ( item != null ) {
                    if (item.type.isLive()) {
                        // A stream whose last info fetch failed skips the network and opens the
                        // dialog with empty metadata.
                        if (isDifferentFromLastBad( item.uri )) {
                            this.pendingItem = item;
                            StreamLoadListener dataListener =
                                    new StreamLoadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(dataListener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        } else {
                            loadTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoResultListener dataListener =
                                new TrackInfoResultListener(this, item);
                        if (item.isAsset()) {
                            TrackInfoTask task = new TrackInfoTask(dataListener);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set, so folder audio and uri a.mp3 open "audio/a.mp3".
                                String path = (this.playlist != null) ? this.playlist.folder : null;
                                if ((path != null) && (!"".equals(path))) {
                                    url = path + "/" + url;
                                }
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(url) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post( new AssetErrorRunnable(this, item) );
                                }
                            }
                        } else {
                            TrackInfoTask task = new TrackInfoTask(dataListener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    if ( handler != null ) {
                        handler.post( new NullItemRunnable(this) );
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, binds the playback and cache services unless already bound, and
     * registers the three local receivers. Null checks keep a receiver from being registered
     * twice. Finally it draws the control bar from whatever state exists.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if ( !serviceBound && !serviceBindRequested ) {
            serviceBindRequested = true;
            Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra( "pro.holy.bible.king.james.extra.PLAYER_TYPE", 0 );
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if ( !cacheBound ) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null ) {
            IntentFilter audioFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
            audioFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
            audioFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
            audioFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction( "pro.holy.bible.king.james.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if ( playlistReceiver == null ) {
            IntentFilter playlistFilter = new IntentFilter("pro.holy.bible.king.james.Audio177997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction( "pro.holy.bible.king.james.Audio177997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction( "pro.holy.bible.king.james.Audio177997.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction( "pro.holy.bible.king.james.Audio177997.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction( "pro.holy.bible.king.james.Audio177997.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.resume();
        }
    }
    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync.
     * It unbinds both services, unregisters the receivers and forgets cached views so the next
     * onStart rebuilds all of it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if ( playlistExpandable && !Audio177997_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        if ( serviceBound ) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if ( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        resetBlink();
        stopRefreshSpinning();
    }

    /**
     * Cancels any running info fetch so it cannot report to a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission and select the sound type. The
     * pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    saveAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    saveAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    saveAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * False for a null URL or one equal to lastBadHtml; true otherwise, including when nothing has
     * been recorded yet.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        boolean result = false;
        if ( (url != null) && !url.equals( lastBadHtml ) ) {
            result = true;
        }
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the wish
     * in refreshing, which onCreateOptionsMenu applies later.
     */
    private void setRefreshSpinning()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void stopRefreshSpinning()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Keeps the share item on the toolbar or removes it, and keeps the refresh item only for
     * expandable playlists, restarting its spinner if a refresh was already running.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (Audio177997.this.shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item  != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( refreshing ) {
                setRefreshSpinning();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        int menuItemId;
        if (( menuItem != null )) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if ( menuItem != null ) {
            SubMenu submenu = menuItem.getSubMenu();
            if ( submenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds its text from the service's now-playing title and shareable URI, or else from
     * the playlist's current track. Refresh saves the list position and re-expands the playlist.
     * The shuffle items leave handled false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent shareTextIntent;

        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).
                        show();
                handled = true;
                break;
            case R.id.share:
                // For example, a now-playing title of Hymn with a shareable current item gives the
                // listening_to text for Hymn, then a space, then the item URI.
                String canonicalUrl = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        canonicalUrl = getString( R.string.listening_to,
                                title );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( (currentItem != null) && currentItem.isShareable() ) {
                        if ( canonicalUrl.length() > 0 ) {
                            canonicalUrl += " ";
                        }
                        canonicalUrl = canonicalUrl + currentItem.uri;
                    }
                } else if ( this.playlist != null &&
                        (this.playlist.getCurrentIndex() != -1) ) {
                    canonicalUrl = describeTrack(this.playlist.getCurrentItem());
                }
                if ( canonicalUrl.length() == 0 ) {
                    canonicalUrl = getString(R.string.listening_to,
                            DisplayNames.getName(this, this.currentTrackIndex));
                }

                shareTextIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareTextIntent.setType("text/plain");
                shareTextIntent.putExtra(android.content.Intent.EXTRA_TEXT, canonicalUrl);
                startActivity(shareTextIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio177997_activity_title);
                Analytics.logEvent( "Audio", "Refresh", "Audio177997");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() );
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if ( !handled ) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

}
