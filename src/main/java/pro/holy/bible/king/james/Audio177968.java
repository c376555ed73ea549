/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService while mirroring that service's
 * state in a control bar. The playlist comes either straight from resource arrays or from
 * Audio177968_PlaylistManager broadcasts. It lands in the playlist field and is handed on to both
 * the adapter and the service. Service broadcasts return through AudioServiceReceiver to update
 * the title, seek bar, time text and play/pause buttons. Both services are bound, and the three
 * local receivers registered, in onStart; all are released in onStop, so updates arrive only while
 * the activity is started. Once the cache service binds, SyncCacheTask reconciles per-item
 * download and playback states, and context-menu actions set sounds after permission checks, share
 * tracks, show metadata or manage cached files.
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
 * ListeningActivity implementation: Audio177968
 */
public class Audio177968 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

/**
 * Either argument is -1 when no color is supplied. A real background color is kept in
 * controlsColor and painted onto the control bar. The accent color always goes to
 * applyThemeColors, which resolves -1 on its own.
 */
@Override
protected final void applyColors(int backgroundColor, int accentColor) {
	if (backgroundColor != -1) {
		controlsColor = backgroundColor;
		LinearLayout musicControls = (LinearLayout)findViewById(pro.holy.bible.king.james.R.id.music_controls);
		if (musicControls != null) {
			musicControls.setBackgroundColor(controlsColor);
		}
	}

	applyThemeColors(accentColor);
}

/**
 * Builds share text for one item. Non-empty album, artist and year are added after the title in
 * parentheses, comma separated. For example, title "Intro" with artist "Band" and year "Y" and no
 * album gives "Intro (Band, Y)". A shareable item also gets a space and its uri. Without a title,
 * the uri alone is used. The text always passes through the listening_to format string, even when
 * it is empty.
 */
private String getNowPlayingText(AudioItem nowPlaying) {
	String text = "";
	if (nowPlaying != null) {
		String title = nowPlaying.title;
		if (title != null && title.length() > 0) {
			String album = nowPlaying.album;
			String artist = nowPlaying.artist;
			String year = nowPlaying.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasAlbum || hasArtist || hasYear) {
				title += " (";
				if (hasAlbum) {
					title += album;
					if (hasArtist)
						title += ", " + artist;
					if (hasYear)
						title += ", " + year;
				}
				else if (hasArtist) {
					title += artist;
					if (hasYear)
						title += ", " + year;
				}
				else if (hasYear)
					title += year;
				title += ")";
			}
			text = nowPlaying.isShareable() ? (title.length() > 0 ? (title + " ") : title) + nowPlaying.uri : title;
		}
		else {
			String url = nowPlaying.uri;
			if (url != null && url.length() > 0)
				text = nowPlaying.uri;
		}
	}
	return getString(pro.holy.bible.king.james.R.string.listening_to, text);
}

/**
 * Both buttons share one listener, which must tell them apart by its which argument
 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back calls the cancel listener instead, so
 * callers have to clear pending state in both places.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener clickResponder, DialogInterface.OnCancelListener cancelResponder) {
	new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, clickResponder)
			.setNegativeButton(android.R.string.no, clickResponder)
			.setOnCancelListener(cancelResponder)
			.create()
			.show();
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

/**
 * Handles local broadcasts from the audio service while the activity is started. Because of the
 * guard below, broadcasts about a playlist shown by another screen never change this screen's
 * controls or title.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Make sure we are the ones playing before doing anything
		if (!isPlayingThisPlaylist()) {
			return;
		}

		if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
			// State changed
			String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
			intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			// The STATE extra must hold the exact name of a PlaybackState constant; Enum.valueOf
			// throws for a null or unknown name.
			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
			switch (state) {
				// Preparing a new track: the title is taken from the service, the pause button is
				// shown and any pause blink is stopped. Time and progress are reset to zero before
				// the new position broadcasts arrive.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update buttons, progress bar, status text
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;
				}

				case Stopped: {
					// Playback stopped or interrupted

					// Restore play/pause state
					if (progressBar == null) {
						// onStop drops the cached seek bar, so it may need to be looked up again
						// before it can be reset.
						progressBar = (SeekBar)findViewById(pro.holy.bible.king.james.R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					resetTimeBlink();

					// Clear the title unless it already shows "No track"
					if (statusText != null && !statusText.equals(getString(pro.holy.bible.king.james.R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				}

				// refreshPlaybackUi re-reads duration, position and title from the service, and
				// starts the one-second progress polling while the service plays.
				case Playing: {
					// Update buttons, progress bar, status text
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;
				}

				// While paused, the blink timer toggles the current-time text on each tick until
				// resetTimeBlink stops it on the next Preparing, Playing or Stopped state.
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				}

				default: {
					break;
				}
			}

			// Rows are redrawn after every state change so the adapter can draw each track against
			// the new playback state; recyclerView is set in onCreate and assumed present.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
			// Update seekbar and current time
			if (progressBar != null) {
				// The position becomes the seek bar progress directly, in the same units as the
				// duration that refreshPlaybackUi set as the bar's maximum.
				int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
				progressBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			}
		}
		else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String newStatus = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
			// An empty text is shown as the no_track string. A non-empty text is blanked when the
			// service is stopped and the title currently shows something other than no_track. A
			// stopped player therefore shows an empty title rather than stale now-playing text.
			if (newStatus == null || newStatus.length() == 0) {
				newStatus = getString(pro.holy.bible.king.james.R.string.no_track);
			}
			else if (audioService != null) {
				AudioService.PlaybackState state = audioService.getState();
				boolean stopped = state == AudioService.PlaybackState.Stopped;
				boolean noTrack = getString(pro.holy.bible.king.james.R.string.no_track).equals(statusText);
				if (stopped && statusText != null && !noTrack) {
					newStatus = "";
				}
			}
			setTrackTitle(newStatus);
		}
		else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
		}
		else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
			// A null message leaves the title as it is; any error text replaces it.
			String message = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
			if (message != null)
				setTrackTitle(message);
		}
	}
}

public class SetRingtoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}

/**
 * Receives results from the playlist manager service. LOADED and EXPANDED both adopt the manager's
 * current playlist with the saved shuffle and repeat modes. LOADED also saves the list and
 * refreshes the controls; EXPANDED also hides the refresh spinner. NOT_LOADED starts an expansion
 * through loadPlaylist, which later answers with EXPANDED or ERROR.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("pro.holy.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed against the old playlist before it is replaced. A service holding no
			// playlist also counts as playing this one, so it receives the new list below.
			boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

			Playlist newList = Audio177968_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				// Set the list mode, per user or activity default
				playlist = newList;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				// Hands the service the new list while keeping the service's current track
				// selected in it, so a reload does not move playback to another item.
				syncWithServicePlaylist(playlist);

				// Update the list, mode icons, saved playlist
				updateList();
				updateModeIcons();
				// Publishes the adopted list to the manager and asks it to write
				// Audio177968_playlist.json, the file the LOAD request in onCreate reads.
				savePlaylist();

				if (isPlayingThis) {
					audioService.setPlaylist(playlist);
					// Each setPlaylist call in this class is followed by resetting startIndex to
					// 0.
					audioService.startIndex = 0;
				}

				refreshPlaybackUi();

				// A player that is paused on this playlist keeps blinking its time after a reload,
				// in the same way as after binding in onServiceConnected.
				if (audioService != null && isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
		}
		else if ("pro.holy.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// If missing file, expand it
			loadPlaylist();
		}
		else if ("pro.holy.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

			Playlist newList = Audio177968_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				// Set the list mode, per user or activity default
				playlist = newList;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncWithServicePlaylist(playlist);

				// Update the list, mode icons
				updateList();
				updateModeIcons();

				if (isPlayingThis) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
			}

			// Hide progress indicator
			stopRefreshing();
		}
		else if ("pro.holy.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("pro.holy.bible.king.james.Audio177968.PlaylistManager.broadcast.ERROR".equals(action)) {
			// This local shadows the statusText field, so the title is not touched. The extra
			// names a PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by hiding
			// the spinner that loadPlaylist started; load and save errors leave it as it is.
			String statusText = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}

					case ERROR_EXPANDING: {
						stopRefreshing();
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}
}

/**
 * The receivers are non-null from registration in onStart until unregistration in onStop, which is
 * how onStart avoids registering any of them twice.
 */
private AudioServiceReceiver audioReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
private LocalBroadcastManager broadcastManager;
/**
 * Created when the cache service connects, and cancelled and cleared in onStop.
 */
private SyncCacheTask cacheTask;
private int controlsColor;
/**
 * The view inflated for the track-info dialog (id 2). onPrepareDialog fills it, and
 * onSaveInstanceState reads its scroll offset.
 */
private View trackInfoView;
/**
 * Track-info dialog contents: loadTrackInfo fills them, and the instance-state bundle carries them
 * across recreation.
 */
int trackInfoScrollY;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
AudioItem trackInfoItem;
/**
 * The metadata fetch in flight, if any. Cancelling the progress dialog or destroying the activity
 * cancels it.
 */
TrackInfoTask trackInfoTask;
/**
 * Compared against a stream's uri by isNewBadHtml. Saved and restored under the key
 * "LastBad7Html".
 */
volatile String lastBadHtml;

/**
 * Passed to DisplayNames.getName to build the fallback share text.
 */
int lastTrackIndex = -1;
/**
 * A pending sound request: the type (1 ringtone, 2 notification, 3 alarm, also used as the
 * permission request code) and the track position. Both are -1 when nothing is pending, and they
 * carry the request across the settings screen and the permission dialog.
 */
private int permissionRequestCode = -1;
private int permissionTrackIndex = -1;
/**
 * True when the track arrays must be expanded by the playlist manager rather than built directly.
 * Decides whether onStop saves the list and onRestart resumes ads.
 */
private boolean playlistExpandable;
/**
 * When true, the first track plays once both the service and the playlist are ready. onCreate sets
 * it false, and each use clears it.
 */
private boolean autoPlayFirst;
/**
 * Set when a configuration instance is retained, and cleared in onPause.
 */
private boolean retainingConfig;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * The refresh menu item. Kept only when refreshNeeded, and null until the options menu exists.
 */
private MenuItem refreshItem;
/**
 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
 * spinner later.
 */
private boolean progressPending;
/**
 * Whether the options menu keeps its refresh item; set for expandable playlists.
 */
private boolean refreshNeeded;
/**
 * True from loadTrackInfo until the dialog is closed, so the dialog content is restored after
 * recreation.
 */
boolean showingTrackInfo;
private Playlist playlist;
private CacheRequest pendingLoad;
/**
 * Re-read from PodcastPreferences on every onStart.
 */
private PlayerType playerType = PlayerType.STREAM;
private Toast toast = null;
/**
 * Both start from a fixed default until applyThemeColors replaces them. primaryColor marks active
 * controls, and indicatorColor is used for shuffle and repeat in their off state.
 */
private int primaryColor = -536870913;
private int indicatorColor = -536870913;
/**
 * serviceBound is set by the connection callback, but bindRequested is set as soon as bindService
 * is called. onStart therefore does not bind again while a bind is pending. onStop clears both.
 */
private boolean serviceBound = false;
private boolean bindRequested = false;
/**
 * Obtained through the binder's serviceRef on connection. Null before that, and cleared in
 * onDestroy.
 */
private AudioService audioService;
private AudioCacheService cacheService;
private boolean cacheBound;
private static boolean initialized = true;

/**
 * Feature switches that decide which entries onCreateItemContextMenu adds and whether
 * onContextItemSelected acts on them. shareActionEnabled governs the share item in the options
 * menu.
 */
private boolean ringtoneEnabled = false;

private boolean notificationEnabled = false;

private boolean alarmEnabled = false;

private boolean shareEnabled = true;

private boolean shareActionEnabled = true;

/**
 * Static, so all instances of this activity share one helper.
 */
private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

/**
 * The visibility to apply on the next blink tick; it flips after each tick.
 */
private boolean blinkVisible = false;
private ImageButton playButton;
private ImageButton pauseButton;
private SeekBar progressBar;
private TextView titleView;
private TextView totalTimeView;
private TextView currentTimeView;
/**
 * Mirrors the text last given to setTrackTitle. It is compared with no_track to decide when the
 * title may be replaced, and it is saved across recreation.
 */
private String statusText;
/**
 * Created on the thread that constructs the activity, so the runnables posted to it run on that
 * thread.
 */
private final android.os.Handler handler = new android.os.Handler();
private int displayRotation = -1;
/**
 * The track from the launching intent's AutoPlayTrack extra, or -1 for none. onServiceConnected or
 * updateList consumes it once.
 */
private int autoPlayTrack = -1;

/**
 * On binding, stores the service, refreshes the controls and reconciles the playlists. If the
 * service holds a non-empty copy of the same playlist, the activity adopts the service's object,
 * so both share one current index and order. If the service holds none or an empty one, it
 * receives ours. A different non-empty playlist is left alone. Any pending autoplay then runs.
 */
private ServiceConnection audioConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName arg0, IBinder service) {
		// The binder is cast to ServiceBinder, so this connection works only with services that
		// return that binder type.
		audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
		serviceBound = true;
		refreshPlaybackUi();
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
		}
		if (playlist != null) {
			// Synchronize to service playlist
			if (audioService != null) {
				Playlist newList = audioService.getPlaylist();
				if (newList != null && newList.size() != 0) {
					if (playlist.isSamePlaylist(newList)) {
						playlist = newList;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newList);
						}
					}
				}
				else {
					// Service has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Play starting at the expected track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		updateModeIcons();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		serviceBound = false;
	}
};

/**
 * The cache service is switched to audio_cache.dat and this activity's Audio177968_cache.dat is
 * merged in before SyncCacheTask starts. The task therefore runs only after both calls.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
		cacheBound = true;
		cacheService.switchTo("audio_cache.dat");
		cacheService.loadAndMerge("Audio177968_cache.dat");
		cacheTask = new SyncCacheTask();
		cacheTask.activity = Audio177968.this;
		cacheTask.execute();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheBound = false;
		// A disconnect drops any pending cache load along with the bound flag.
		pendingLoad = null;
	}
};

/**
 * Each tick toggles the current-time text between visible and invisible. Before that view has been
 * looked up, ticks do nothing.
 */
private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
	@Override
	public void run() {
		if (currentTimeView != null) {
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

			blinkVisible = !blinkVisible;
		}
	}
});

/** Returns the activity class names. */
@Override
public final String[] getActivityClasses() {
	return getResources().getStringArray(pro.holy.bible.king.james.R.array.activity_000_classes);
}

/** Returns the base name of the activity. */
@Override
protected final String getActivityType() {
	return "Audio";
}

/** Returns the activity title. */
@Override
protected final String getActivityTitle() {
	return getString(pro.holy.bible.king.james.R.string.Audio177968_activity_title);
}

@Override
protected final boolean shouldShowAds() {
	return adHelper.isEnabled(this, "none");
}

/** Sets the content layout for the current activity. */
@Override
protected final void setContentLayout() {
	setContentView(pro.holy.bible.king.james.R.layout.audio_main);
}

@Override
public final void loadAds() {
	super.loadAds();
	findViewById(pro.holy.bible.king.james.R.id.contentAdLayout);
	AdManager.load();
}

/** Load an expandable list and save it to storage. */
private void loadPlaylist() {
	// Sends EXPAND to the playlist manager service with the resource ids of the file, title,
	// description and type arrays. The manager answers with PLAYLIST_EXPANDED or ERROR, which
	// PlaylistManagerReceiver handles.
	Intent intent = new Intent("pro.holy.bible.king.james.Audio177968.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177968_PlaylistManager.class);

	// Create playlist for the expander to work against
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.key = "Audio177968/playlist_513723_552196_177968";
	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
	expander.shuffleMode = getSavedShuffleMode();
	expander.repeatMode = getSavedRepeatMode();
	expander.ownerClassName = getClass().getName();
	// The expander's list, carrying the saved modes, the playlist key and the owner class name, is
	// published as the manager's current playlist before the EXPAND intent is sent.
	Audio177968_PlaylistManager.setCurrentPlaylist(expander.build());

	intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", pro.holy.bible.king.james.R.array.Audio177968_track_files);
	intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", pro.holy.bible.king.james.R.array.Audio177968_track_titles);
	intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", pro.holy.bible.king.james.R.array.Audio177968_track_descriptions);
	intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", pro.holy.bible.king.james.R.array.Audio177968_track_types);
	intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177968_playlist.json");
	// Asks the manager to write the expanded result to the same JSON file that onCreate loads.
	intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);

	// The spinner shows now if the refresh item exists; otherwise it is deferred through
	// progressPending.
	startRefreshing();
}

/**
 * Puts the playlist into the adapter, creating the adapter on the first call. Restores the list
 * scroll from the "listIndex" preference that savePreferences writes, then runs any pending
 * autoplay. Because && binds tighter than ||, the play condition reads "stopped, or paused on
 * another playlist", so a service paused on this same playlist stays paused.
 */
private void updateList() {
	if (recyclerView == null) {
		return;
	}

	if (recyclerView.getAdapter() == null) {
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, pro.holy.bible.king.james.R.layout.audio_list_row_audio177968));
	}
	else {
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}

	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	if (prefs != null) {
		int scrollPosition = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(scrollPosition);
		}
	}

	if (playlist != null && audioService != null) {
		if (autoPlayTrack >= 0) {
			boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
				playTrack(autoPlayTrack);
			}
			// The pending track is dropped after this check even when the service was busy, so it
			// is tried only once.
			autoPlayTrack = -1;
		}
		else {
			if (!autoPlayFirst) {
				return;
			}
			boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
				playTrack(0);
			}
		}
		// Reached only when both the playlist and the service exist. Otherwise the pending
		// autoplay waits for onServiceConnected.
		autoPlayFirst = false;
	}
}

/**
 * Stores the first fully visible row (0 when none is), plus the playlist's player state and
 * current index, in the activity's own preferences. commit writes synchronously. Runs in onPause
 * and before a refresh.
 */
private void savePreferences() {
	if (layoutManager == null) {
		return;
	}

	int position = layoutManager.findFirstCompletelyVisibleItemPosition();
	if (position == RecyclerView.NO_POSITION)
		position = 0;
	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putInt("listIndex", position);
			if (playlist != null) {
				edit.putString("playerState", playlist.playerState.name());
				edit.putInt("currentTrack", playlist.getCurrentIndex());
			}
			edit.commit();
		}
	}
}

/**
 * The manager saves whatever getCurrentPlaylist returns, so the activity's list is published
 * first.
 */
private void savePlaylist() {
	Intent intent = new Intent("pro.holy.bible.king.james.Audio177968.PlaylistManager.action.SAVE", null, this, Audio177968_PlaylistManager.class);
	intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177968_playlist.json");
	Audio177968_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
}

/**
 * Shuffle and repeat modes live in this named preferences file, separate from the activity's own
 * preferences that savePreferences uses.
 */
private SharedPreferences getPrefs() {
	SharedPreferences prefs = getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
	return prefs;
}

/**
 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws for a stored name that is not a
 * constant and never returns null. The fallbacks below run only when no preferences object comes
 * back.
 */
private Playlist.ShuffleMode getSavedShuffleMode() {
	Playlist.ShuffleMode mode = null;
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
		String modeName = prefs.getString("PLAYLIST_MODE", defaultName);
		mode = Playlist.ShuffleMode.valueOf(modeName);
	}
	if (mode == null) {
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		mode = Playlist.ShuffleMode.SEQUENTIAL;
	}
	return mode;
}

/**
 * Same scheme as the shuffle mode, using the REPEAT_MODE key and OFF as the default.
 */
private Playlist.RepeatMode getSavedRepeatMode() {
	Playlist.RepeatMode mode = null;
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		String defaultName = Playlist.RepeatMode.OFF.name();
		String modeName = prefs.getString("REPEAT_MODE", defaultName);
		mode = Playlist.RepeatMode.valueOf(modeName);
	}
	if (mode == null) {
		if (playlist != null) {
			return playlist.repeatMode;
		}
		if (audioService != null) {
			return audioService.getRepeatMode();
		}
		mode = Playlist.RepeatMode.OFF;
	}
	return mode;
}

/**
 * True only when the service exists, a playlist is loaded, and isSamePlaylist matches it with the
 * service's list. Most control updates and seeks depend on this check.
 */
private boolean isPlayingThisPlaylist() {
	return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
}

/**
 * From API 23 on, WRITE_SETTINGS is a special permission checked with Settings.System.canWrite. On
 * earlier versions this returns true.
 */
private boolean canWriteSettings() {
	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? Settings.System.canWrite(this)
			: true;
}

/**
 * Phone type NONE means no telephony. A missing TelephonyManager counts as telephony present, so
 * the ringtone option stays available.
 */
private boolean hasTelephony() {
	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private void startRefreshing() {
	// If already showing the action, display the spinner
	// Otherwise, have the action request display it later
	if (refreshItem != null) {
		MenuItemCompat.expandActionView(refreshItem);
		progressPending = false;
	}
	else {
		progressPending = true;
	}
}

/**
 * Clearing progressPending stops a later onCreateOptionsMenu from showing a spinner for a load
 * that has already finished.
 */
private void stopRefreshing() {
	if (refreshItem != null) {
		MenuItemCompat.collapseActionView(refreshItem);
	}
	progressPending = false;
}

/**
 * The icons follow the saved preferences, not the playlist object.
 */
private void updateModeIcons() {
	updateShuffleIcon(getSavedShuffleMode());
	updateRepeatIcon(getSavedRepeatMode());
}

private static String getEventName() {
	return "Audio".toLowerCase() + "_event";
}

/** Hands the given playlist to the audio service, keeping the service's current track selected. */
private void syncWithServicePlaylist(Playlist newList) {
	if (audioService != null && newList != null) {
		Playlist currentList = audioService.getPlaylist();
		if (currentList != null) {
			Playlist.prepare();
			// When the service's list does not match ours but is the same playlist, the service's
			// position carries over. Its index is kept if that slot of the new list holds the
			// service's current item; otherwise the item is searched for by equality, then by uri.
			// Example: the service is at index 4 playing X, and X sits at index 2 in the new list.
			// The check fails, indexOf finds 2, and 2 becomes current. A different playlist
			// returns without handing anything over.
			if (!currentList.matches(playlist)) {
				if (!currentList.isSamePlaylist(newList)) {
					return;
				}
				// Make sure we are playing the same item
				int index = currentList.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newList.indexOf(currentItem);
						if (index == -1)
							index = newList.indexOfUri(currentItem.uri);
					}
					else {
						index = -1;
					}
				}
				// An index of -1 or out of range leaves the new list's current index unchanged.
				if (newList.isValidIndex(index)) {
					newList.setCurrentIndex(index);
				}
			}
			// Copies the service's playback state into the list; savePreferences later stores it
			// as playerState.
			newList.playerState = audioService.getState();
		}
		// This also runs when the service has no list, so such a service always receives the new
		// one.
		audioService.setPlaylist(newList);
		audioService.startIndex = 0;
	}
}

/**
 * True when the cache service is bound and the file it maps this uri to exists. A null or empty
 * path gives false.
 */
private boolean isCachedFileAvailable(String path) {
	return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
}

/**
 * Checks several conditions before starting SetRingtoneService: external storage is mounted, the
 * index is valid, the item is not a live stream, and telephony is present when a ringtone is
 * requested. Each failure shows a long toast, most of them naming the sound type.
 */
private void setAsSound(int trackPosition, int type) {
	String state = Environment.getExternalStorageState();
	if (!Environment.MEDIA_MOUNTED.equals(state)) {
		Toast.makeText(this, getString(pro.holy.bible.king.james.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		return;
	}

	if (playlist != null) {
		AudioItem item = playlist.isValidIndex(trackPosition)
				? playlist.getItem(trackPosition)
				: null;
		if (item != null) {
			if (item.type.isLive()) {
				Toast.makeText(this, getString(pro.holy.bible.king.james.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			// Devices without telephony cannot use a ringtone
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, pro.holy.bible.king.james.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// Start the service to do it
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else {
			Toast.makeText(Audio177968.this, pro.holy.bible.king.james.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
	else {
		Toast.makeText(Audio177968.this, pro.holy.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
}

/**
 * Maps RingtoneManager type constants to display names for messages. Any other type throws
 * IllegalArgumentException.
 */
private String getSoundTypeName(int type) {
	int resId;
	switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			resId = pro.holy.bible.king.james.R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			resId = pro.holy.bible.king.james.R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			resId = pro.holy.bible.king.james.R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	return getString(resId);
}

/**
 * statusText is updated even when no title view exists yet, so saved state and later no_track
 * comparisons still see the text.
 */
private void setTrackTitle(String text) {
	statusText = text;
	if (titleView == null) {
		titleView = (TextView)findViewById(pro.holy.bible.king.james.R.id.track_title);
	}
	if (titleView != null) {
		titleView.setText(text);
	}
}

/**
 * The view is looked up on first use and cached in the field.
 */
private void setCurrentTimeText(String time) {
	if (currentTimeView == null) {
		currentTimeView = (TextView)findViewById(pro.holy.bible.king.james.R.id.time_current);
	}

	if (currentTimeView != null) {
		currentTimeView.setText(time);
	}
}

private void setTotalTimeText(String time) {
	if (totalTimeView == null) {
		totalTimeView = (TextView)findViewById(pro.holy.bible.king.james.R.id.time_total);
	}

	if (totalTimeView != null) {
		totalTimeView.setText(time);
	}
}

/**
 * Pause shows only when playState is true and the service plays this playlist. When both buttons
 * exist, exactly one of them is visible afterwards.
 */
private void updatePlayPauseButtons(boolean playState) {
	boolean showPause = playState && isPlayingThisPlaylist();
	if (playButton == null) {
		playButton = (ImageButton)findViewById(pro.holy.bible.king.james.R.id.play);
	}
	if (playButton != null) {
		playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
	}
	if (pauseButton == null) {
		pauseButton = (ImageButton)findViewById(pro.holy.bible.king.james.R.id.pause);
	}
	if (pauseButton != null) {
		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}
}

/**
 * With -1, the color comes from the toolbar theme's primary text color; if that theme attribute is
 * unset, the previous primaryColor stays. indicatorColor is the theme's secondary text color
 * derived from primaryColor, or primaryColor itself without a toolbar theme. Shuffle and repeat
 * take indicatorColor; the other controls and texts take primaryColor.
 */
private void applyThemeColors(int color) {
	if (color == -1) {
		int themeResId = ThemeUtils.getAttrResourceId(this, pro.holy.bible.king.james.R.attr.toolbar_theme);
		if (themeResId != 0) {
			color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			primaryColor = color;
		}
	}
	else {
		primaryColor = color;
	}
	indicatorColor = primaryColor;
	int toolbarTheme = ThemeUtils.getAttrResourceId(this, pro.holy.bible.king.james.R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
		indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
	}
	ImageView play = (ImageView)findViewById(pro.holy.bible.king.james.R.id.play);
	if (play != null) {
		play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pause = (ImageView)findViewById(pro.holy.bible.king.james.R.id.pause);
	if (pause != null) {
		pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	TextView trackTitle = (TextView)findViewById(pro.holy.bible.king.james.R.id.track_title);
	if (trackTitle != null) {
		trackTitle.setTextColor(primaryColor);
	}
	TextView timeCurrent = (TextView)findViewById(pro.holy.bible.king.james.R.id.time_current);
	if (timeCurrent != null) {
		timeCurrent.setTextColor(primaryColor);
	}
	ImageView prev = (ImageView)findViewById(pro.holy.bible.king.james.R.id.prev);
	if (prev != null) {
		prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView next = (ImageView)findViewById(pro.holy.bible.king.james.R.id.next);
	if (next != null) {
		next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView shuffle = (ImageView)findViewById(pro.holy.bible.king.james.R.id.indicator_shuffle);
	if (shuffle != null) {
		shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView repeat = (ImageView)findViewById(pro.holy.bible.king.james.R.id.indicator_repeat);
	if (repeat != null) {
		repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	}
	TextView timeTotal = (TextView)findViewById(pro.holy.bible.king.james.R.id.time_total);
	if (timeTotal != null) {
		timeTotal.setTextColor(primaryColor);
	}
}

/**
 * The list's current index moves first, so the row changes even when no service is bound. With an
 * item and a service, the playlist is pushed and a play intent carrying TRACK_INDEX is sent.
 * titleView is dropped so it is looked up again. An unbound service is bound with that same
 * intent; a bound one refreshes the controls at once. Without a service, nothing plays and no bind
 * starts.
 */
private void playTrack(int trackPosition) {
	// Set new index, so list highlights new track
	if (playlist != null) {
		playlist.setCurrentIndex(trackPosition);
	}

	// Get the item to play
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	// The item comes from the adapter, so a position with no adapter row plays nothing.
	AudioItem audioItem = adapter != null ? adapter.getItem(trackPosition) : null;
	if (audioItem != null && audioService != null) {
		// Make sure the player has a copy of the active playlist
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		// Send an intent that includes the position to play
		Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio177968.this, audioService.getClass());
		playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackPosition);
		startService(playIntent);

		titleView = null;

		// If service is not bound, bind to it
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
 * Looks up the seek bar on every call. If there is no service or it plays another playlist, all
 * controls reset to a stopped no_track state. Otherwise seeking is enabled, the range is set to
 * the duration, the title and times are filled in (-1 from the service shows as 0:00), polling
 * starts while playing, and the seek listener is installed.
 */
private void refreshPlaybackUi() {
	progressBar = (SeekBar)findViewById(pro.holy.bible.king.james.R.id.seekbar);
	if (progressBar == null) {
		return;
	}

	// Only active when the service plays this playlist
	if (audioService == null || !isPlayingThisPlaylist()) {
		progressBar.setEnabled(false);
		progressBar.setProgress(0);

		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(pro.holy.bible.king.james.R.string.no_track));

		// Reset the blink task
		resetTimeBlink();

		// Update all list rows
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		return;
	}

	progressBar.setEnabled(true);
	if (audioService.hasTrack()) {
		// Active track
		progressBar.setMax(audioService.getDuration());
		// The service's text replaces the title only when nothing meaningful is shown, so an error
		// message set by the receiver survives a refresh.
		if (titleView == null || statusText == null || statusText.equals(getString(pro.holy.bible.king.james.R.string.no_track))) {
			setTrackTitle(audioService.getNowPlayingText());
		}

		int position = audioService.getPosition();
		String currentTime;
		if (position != -1) {
			progressBar.setProgress(position);
			currentTime = TimeFormat.format(position);
		}
		else {
			progressBar.setProgress(0);
			currentTime = "0:00";
		}
		setCurrentTimeText(currentTime);

		int duration = audioService.getDuration();
		setTotalTimeText(duration != -1
				? TimeFormat.format(duration)
				: "0:00");

		// Begin polling to refresh progress bar
		if (audioService.isPlaying()) {
			// Each refresh during playback posts a poll; progressRunnable then keeps posting
			// itself while the service plays.
			progressBar.postDelayed(progressRunnable, 1000);
		}
	}
	else {
		progressBar.setProgress(0);
	}

	progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user act here; progress set from code arrives with fromUser false.
			// The seek reaches the service only for this playlist, but the time text always
			// follows the drag.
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

	// Play/pause reflects whether the service is actually playing, not the state of the last
	// broadcast.
	updatePlayPauseButtons(audioService.isPlaying());
}

/**
 * Needs both the timer and the cached time view; before the view has been looked up, this does
 * nothing and the blink keeps running.
 */
private void resetTimeBlink() {
	if (blinkTask != null && currentTimeView != null) {
		blinkTask.stop();

		currentTimeView.setVisibility(View.VISIBLE);
	}
}

/**
 * Polls the service once a second and stops posting itself as soon as isPlaying turns false. The
 * next Playing state or refresh starts it again.
 */
private Runnable progressRunnable = new Runnable() {
	@Override
	public void run() {
		if (audioService == null) {
			return;
		}
		if (progressBar == null) {
			return;
		}

		int position = audioService.getPosition();
		if (position != -1) {
			progressBar.setProgress(position);
			setCurrentTimeText(TimeFormat.format(position));
		}
		else {
			progressBar.setProgress(position);
			setCurrentTimeText("0:00");
		}

		// Post an update in 1 second
		if (audioService.isPlaying()) {
			progressBar.postDelayed(progressRunnable, 1000);
		}
	}
};

/**
 * SEQUENTIAL and unknown modes set the shuffle drawable in indicatorColor. SHUFFLE only changes
 * the tint to primaryColor and keeps the current drawable.
 */
private void updateShuffleIcon(Playlist.ShuffleMode mode) {
	ImageButton button = (ImageButton)findViewById(pro.holy.bible.king.james.R.id.indicator_shuffle);
	if (button == null) {
		return;
	}

	switch (mode) {
		case SEQUENTIAL: {
			button.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		case SHUFFLE: {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		default: {
			button.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
}

/**
 * Applies a shuffle mode to both lists, saves it as PLAYLIST_MODE, and shows the status text when
 * one is given. Our list reshuffles on every switch to SHUFFLE.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
	// Set the current playlist to match
	if (playlist != null) {
		playlist.shuffleMode = mode;
		if (mode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
	}

	// Relay mode to service's playlist
	Playlist servicePlaylist = audioService != null
			? audioService.getPlaylist()
			: null;
	if (servicePlaylist != null) {
		servicePlaylist.shuffleMode = mode;
		// The service's list reshuffles only when hasSameOrder says it differs from ours, or when
		// we have no list, so two lists in the same order are not shuffled again.
		if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
			servicePlaylist.shuffle();
		}
	}

	updateShuffleIcon(mode);

	// Save the preference
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putString("PLAYLIST_MODE", mode.name());
			edit.commit();
		}
	}

	// Arrange feedback to user, if caller sent a status message
	if (status != null && status.length() > 0) {
		showToast(status);
	}
}

/**
 * OFF and unknown modes show the repeat icon in indicatorColor. ONE_TRACK shows the repeat-one
 * icon, and ALL_TRACKS the repeat icon, both in primaryColor.
 */
private void updateRepeatIcon(Playlist.RepeatMode mode) {
	ImageView view = (ImageView)findViewById(pro.holy.bible.king.james.R.id.indicator_repeat);
	if (view == null) {
		return;
	}

	switch (mode) {
		case OFF: {
			view.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		case ONE_TRACK: {
			view.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_repeat_one_black_24dp));
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		case ALL_TRACKS: {
			view.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(ThemeUtils.resolveColor(this, pro.holy.bible.king.james.R.attr.colorPrimary));
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
		default: {
			view.setImageDrawable(getResources().getDrawable(pro.holy.bible.king.james.R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
}

/**
 * Sets repeat on the service itself and on our list, updates the icon, saves REPEAT_MODE, and
 * shows the status text when it is non-empty.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String status) {
	if (audioService != null) {
		// Repeat goes through the service call rather than through the service's playlist object.
		audioService.setRepeatMode(mode);
	}

	if (playlist != null) {
		playlist.repeatMode = mode;
	}

	// Update icon state
	updateRepeatIcon(mode);

	// Save the preference
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putString("REPEAT_MODE", mode.name());
			edit.commit();
		}
	}

	if (status != null && status.length() > 0) {
		showToast(status);
	}
}

/**
 * A single Toast is reused, so a new message replaces the one on screen instead of queueing behind
 * it.
 */
private void showToast(String message) {
	if (message == null || message.length() == 0) {
		return;
	}
	if (toast == null) {
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}
	if (toast != null) {
		toast.setText(message);
		toast.show();
	}
}

/** Asks the user to allow this app to modify system settings. */
private void requestSettingsPermission(int ringtoneType, int trackPosition) {
	// Stores the pending type and track, then asks the user to confirm. Yes opens the
	// write-settings screen for this package with request code 50, which onActivityResult handles;
	// No or cancel clears the pending request.
	permissionRequestCode = ringtoneType;
	permissionTrackIndex = trackPosition;
	showConfirmDialog(getString(pro.holy.bible.king.james.R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
					startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		}
	}, new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	});
}

/**
 * The type (1, 2 or 3) doubles as the permission request code, so onRequestPermissionsResult can
 * map it back. Without storage permission, a rationale dialog may come first. With permission
 * already granted, the sound is set at once and the pending fields are cleared. For example, type
 * 2 with permission granted calls setAsSound with TYPE_NOTIFICATION.
 */
private void requestStoragePermissionAndSet(int ringtoneType, int trackPosition) {
	permissionRequestCode = ringtoneType;
	permissionTrackIndex = trackPosition;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(getString(pro.holy.bible.king.james.R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Reads permissionRequestCode at click time; it still holds the type
							// stored above.
							ActivityCompat.requestPermissions(Audio177968.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
		}
		else {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		}
	}
	else {
		switch (ringtoneType) {
			case 1: {
				setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

/**
 * Dispatches clicks from the control bar by view id; a null view is ignored.
 */
@Override
public void onClick(View v) {
	if (v == null) {
		return;
	}

	int id = v.getId();
	if (id == pro.holy.bible.king.james.R.id.play) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio177968.this, audioService.getClass());
			// Plays the playlist's current index, or index 0 when there is no playlist; the
			// service first receives our playlist.
			int index = playlist != null ? playlist.getCurrentIndex() : 0;
			playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
			playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			startService(playIntent);

			getEventName();
			getString(pro.holy.bible.king.james.R.string.Audio177968_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio177968");
		}
	}
	else if (id == pro.holy.bible.king.james.R.id.pause) {
		if (audioService != null) {
			startService(new Intent(audioService.getPauseAction(), null, Audio177968.this, audioService.getClass()));
		}
	}
	else if (id == pro.holy.bible.king.james.R.id.stop) {
		if (audioService != null) {
			startService(new Intent(audioService.getStopAction(), null, Audio177968.this, audioService.getClass()));
		}
	}
	else if (id == pro.holy.bible.king.james.R.id.prev) {
		// Only skip back if playing this playlist
		if (isPlayingThisPlaylist()) {
			// Send skip back intent to service
			startService(new Intent(audioService.getPreviousAction(), null, Audio177968.this, audioService.getClass()));
		}
		else {
			// When the service plays another playlist or none, prev and next only move this list's
			// current index and redraw the rows; nothing plays.
			if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio177968.this, pro.holy.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	else if (id == pro.holy.bible.king.james.R.id.next) {
		// Only skip forward in the service if playing this playlist
		if (isPlayingThisPlaylist()) {
			// Send skip forward intent to service
			startService(new Intent(audioService.getNextAction(), null, Audio177968.this, audioService.getClass()));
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
				Toast.makeText(Audio177968.this, pro.holy.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	else if (id == pro.holy.bible.king.james.R.id.indicator_shuffle) {
		// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the playlist's
		// field.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(pro.holy.bible.king.james.R.string.audio_shuffle_is_on));
		}
		else {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(pro.holy.bible.king.james.R.string.audio_shuffle_is_off));
		}
	}
	else if (id == pro.holy.bible.king.james.R.id.indicator_repeat) {
		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
		Playlist.RepeatMode mode = getSavedRepeatMode();

		switch (mode) {
			case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(pro.holy.bible.king.james.R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK: {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(pro.holy.bible.king.james.R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF, getString(pro.holy.bible.king.james.R.string.repeat_is_off));
				break;
			}
			default: {
				break;
			}
		}
	}
}

/**
 * The item id carries the track position, and the group id carries the action: 6 track info, 1
 * ringtone (only with telephony), 2 notification, 3 alarm, 4 share. onContextItemSelected decodes
 * both. An invalid position or missing playlist adds nothing.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	if (playlist == null || !playlist.isValidIndex(position)) {
		return;
	}
	AudioItem item = playlist.getItem(position);
	if (item != null) {
		menu.setHeaderTitle(item.title);
		menu.add(6, position, 0, pro.holy.bible.king.james.R.string.audio_context_menu_track_info);
	}
	else {
		menu.setHeaderTitle(pro.holy.bible.king.james.R.string.audio_context_menu_title);
	}

	if (ringtoneEnabled && hasTelephony())
		menu.add(1, position, 0, pro.holy.bible.king.james.R.string.audio_context_menu_ringtone);
	if (notificationEnabled)
		menu.add(2, position, 0, pro.holy.bible.king.james.R.string.audio_context_menu_notification_sound);
	if (alarmEnabled)
		menu.add(3, position, 0, pro.holy.bible.king.james.R.string.audio_context_menu_alarm_sound);
	if (shareEnabled)
		menu.add(4, position, 0, pro.holy.bible.king.james.R.string.audio_context_menu_share);
}

/**
 * Groups 1 to 3 set sounds through the settings and storage permissions, 4 shares, 6 shows track
 * info, and 11 downloads and then plays. 12 downloads, 13 cancels a download, 14 and 15 play, 16
 * and 17 pause or stop, 18 resets progress, 19 deletes the cached file. A group whose conditions
 * fail breaks out and still returns true at the end.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
	Intent intent = null;
	int itemPosition = item.getItemId();
	if (itemPosition == -1) {
		// An id of -1 carries no track position, so the base class handles it.
		return super.onContextItemSelected(item);
	}
	switch (item.getGroupId()) {
		case 1: {
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(1, itemPosition);
				}
				else {
					requestSettingsPermission(1, itemPosition);
				}
				return true;
			}
			break;
		}
		case 2: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(2, itemPosition);
				}
				else {
					requestSettingsPermission(2, itemPosition);
				}
				return true;
			}
			break;
		}
		case 3: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionAndSet(3, itemPosition);
				}
				else {
					requestSettingsPermission(3, itemPosition);
				}
				return true;
			}
			break;
		}
		case 4: {
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem nowPlaying = playlist.getItem(itemPosition);
					if (nowPlaying != null) {
						// Share text is built from the selected row's item, not from what is
						// playing.
						String nowPlayingText = getNowPlayingText(nowPlaying);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(pro.holy.bible.king.james.R.string.listening_to,
									DisplayNames.getName(this, lastTrackIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else {
						Toast.makeText(this, pro.holy.bible.king.james.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, pro.holy.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		}
		case 6: {
			if (playlist != null) {
				AudioItem nowPlaying = playlist.getItem(itemPosition);
				if (nowPlaying != null) {
					nowPlaying.type.isLive();
					trackInfoItem = nowPlaying;
					// The item is stored for onPrepareDialog, which starts the metadata fetch when
					// the progress dialog (id 3) is prepared.
					showDialog(3);
				}
			}
			break;
		}
		case 11: {
			if (playlist != null) {
				AudioItem nowPlaying = playlist.getItem(itemPosition);
				if (nowPlaying != null && nowPlaying.isCacheable() && !nowPlaying.type.isLive()) {
					// Separate request codes keep these PendingIntents from replacing each other,
					// since intents that differ only in extras would otherwise match.
					int requestCode = RequestCodes.next();
					Playlist nowPlayingList = this.playlist;
					String title = nowPlaying.title;

					// Start the download service, with a pending intent that plays
					// the track once the download succeeds
					Intent autoplayIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
					autoplayIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", itemPosition);
					autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					if (nowPlayingList != null) {
						autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", nowPlayingList.id);
					}
					autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177968_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						autoplayIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
					}

					// Add the loader intent, to load list on return
					Intent listLoadIntent = Audio177968_PlaylistManager.createLoadIntent(this, "Audio177968_playlist.json");
					autoplayIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), listLoadIntent, 0));

					// Get a pending intent that will start the playback service
					PendingIntent downloadSuccessfulIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
					if (downloadSuccessfulIntent == null) {
						Toast.makeText(this, pro.holy.bible.king.james.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// Let service do the work
					if (cacheService != null) {
						cacheService.download(nowPlaying.uri, false, true, downloadSuccessfulIntent);
					}
					else {
						// Without a bound cache service, the DOWNLOAD action starts it with the
						// uri, the autoplay flag and the autoplay intent.
						Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", nowPlaying.uri);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", downloadSuccessfulIntent);
						startService(serviceIntent);
					}

					getEventName();
					getString(pro.holy.bible.king.james.R.string.Audio177968_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio177968");
					return true;
				}
			}
			break;
		}
		case 12: {
			// File download only, no playback
			if (playlist != null) {
				AudioItem nowPlaying = playlist.getItem(itemPosition);
				if (nowPlaying != null && nowPlaying.isCacheable() && !nowPlaying.type.isLive()) {
					// Let service do the work
					if (cacheService != null) {
						cacheService.downloadFile(nowPlaying.uri);
					}
					else {
						Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", nowPlaying.uri);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}

					return true;
				}
			}
			break;
		}
		case 13: {
			// Stop a download in progress
			if (playlist != null && cacheService != null) {
				AudioItem nowPlaying = playlist.getItem(itemPosition);
				if (nowPlaying != null) {
					cacheService.cancelDownload(nowPlaying.uri);
					return true;
				}
			}
			break;
		}
		case 14:
		case 15: {
			playTrack(itemPosition);
			getEventName();
			getString(pro.holy.bible.king.james.R.string.Audio177968_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio177968");
			return true;
		}
		case 16: {
			// Pause if this is the current track
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
				// Pause and stop act only when the selected row is the current track of the
				// playlist the service is playing.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio177968.this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			break;
		}
		case 17: {
			// Stop if this is the current track
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio177968.this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			break;
		}
		case 18: {
			// Reset the playback position
			if (audioService != null && playlist != null) {
				// The current track seeks to 0 and its stored progress is cleared. Any other track
				// has only its stored progress cleared, which needs the cache service. True
				// returns early only when the adapter exists; otherwise the method reaches the
				// final return.
				boolean reset = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
					}
					reset = true;
				}
				else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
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
		}
		case 19: {
			// Delete the cached file
			if (playlist != null) {
				AudioItem nowPlaying = playlist.getItem(itemPosition);
				if (nowPlaying != null) {
					if (cacheService != null) {
						cacheService.deleteFile(nowPlaying.uri);
					}
					else {
						intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", nowPlaying.uri);
						startService(intent);
					}
					return true;
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(item);
		}
	}
	return true;
}

@Override
public final void onItemClick(int position) {
	// Negative positions are ignored.
	if (position < 0) {
		return;
	}

	playTrack(position);

	getEventName();
	getString(pro.holy.bible.king.james.R.string.Audio177968_activity_title);
	Analytics.logEvent("Audio", "Play", "Audio177968");
}

/**
 * Inflates the control bar, wires click listeners, sets up the list, and restores track-info and
 * title state. It then obtains the playlist. If the manager is not loading, an expandable playlist
 * is requested through LOAD; otherwise one is built from the resource arrays. During a running
 * load, only flags and the spinner are set, and the receiver delivers the list later.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	broadcastManager = LocalBroadcastManager.getInstance(this);
	setActivityTitle(pro.holy.bible.king.james.R.string.Audio177968_activity_title);

	ViewStub stub = (ViewStub)findViewById(pro.holy.bible.king.james.R.id.music_controls);
	if (stub != null) {
		stub.setLayoutResource(pro.holy.bible.king.james.R.layout.music_controls);
		// NO_ID keeps the inflated layout's own root id, so the control bar is still found later
		// by the ids inside that layout.
		stub.setInflatedId(View.NO_ID);
		if (stub.inflate() == null) {
			stub.setVisibility(View.GONE);
		}
	}

	if (playButton == null) {
		playButton = (ImageButton)findViewById(pro.holy.bible.king.james.R.id.play);
	}
	if (playButton != null) {
		playButton.setOnClickListener(this);
	}
	if (pauseButton == null) {
		pauseButton = (ImageButton)findViewById(pro.holy.bible.king.james.R.id.pause);
	}
	if (pauseButton != null) {
		pauseButton.setOnClickListener(this);
	}
	ImageButton prevButton = (ImageButton)findViewById(pro.holy.bible.king.james.R.id.prev);
	if (prevButton != null) {
		prevButton.setOnClickListener(this);
	}
	ImageButton nextButton = (ImageButton)findViewById(pro.holy.bible.king.james.R.id.next);
	if (nextButton != null) {
		nextButton.setOnClickListener(this);
	}
	ImageButton shuffleButton = (ImageButton)findViewById(pro.holy.bible.king.james.R.id.indicator_shuffle);
	if (shuffleButton != null) {
		shuffleButton.setOnClickListener(this);
	}
	ImageButton repeatButton = (ImageButton)findViewById(pro.holy.bible.king.james.R.id.indicator_repeat);
	if (repeatButton != null) {
		repeatButton.setOnClickListener(this);
	}

	recyclerView = (RecyclerView)findViewById(pro.holy.bible.king.james.R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	boolean gettingTrackInfo;
	if (savedInstanceState != null) {
		gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		showingTrackInfo = gettingTrackInfo;
		// The key must match the one written in onSaveInstanceState.
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		if (trackInfoItem != null) {
			// A saved item means a fetch was interrupted by recreation, so it counts as getting
			// track info for the load below.
			gettingTrackInfo = true;
		}
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		statusText = savedInstanceState.getString("StatusText");
		if (statusText != null) {
			setTrackTitle(statusText);
		}
		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	else {
		gettingTrackInfo = false;
	}

	Intent intent = getIntent();
	if (intent != null && savedInstanceState == null) {
		// Read only on first creation, so recreation does not autoplay again.
		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		intent.getBooleanExtra("fromNotification", false);
	}
	autoPlayFirst = false;

	if (!Audio177968_PlaylistManager.isLoading(this)) {
		playlistExpandable = Playlist.isExpandable(this, pro.holy.bible.king.james.R.array.Audio177968_track_types,
				pro.holy.bible.king.james.R.array.Audio177968_track_files);
		if (playlistExpandable) {
			refreshNeeded = true;
			// Reload at most once a day unless restoring track info
			long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
			// maxAge is 86400000 ms normally and 0 while track info is shown or being fetched.
			Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177968.PlaylistManager.action.LOAD", null,
					this, Audio177968_PlaylistManager.class);
			loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177968_playlist.json");
			loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
			startService(loadIntent);
		}
		else {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.key = "Audio177968/playlist_513723_552196_177968";
			Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					pro.holy.bible.king.james.R.array.Audio177968_track_files,
					pro.holy.bible.king.james.R.array.Audio177968_track_titles,
					pro.holy.bible.king.james.R.array.Audio177968_track_descriptions,
					pro.holy.bible.king.james.R.array.Audio177968_track_types);
			resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
			resourceExpander.shuffleMode = getSavedShuffleMode();
			resourceExpander.repeatMode = getSavedRepeatMode();
			resourceExpander.ownerClassName = getClass().getName();
			// Built synchronously, so updateList can show it at once. Autoplay waits for
			// onServiceConnected if the service is not bound yet.
			playlist = resourceExpander.build();
			updateList();
		}
	}
	else {
		if (savedInstanceState == null) {
			// On a fresh start during a running load, the flags come from the resources; after
			// recreation they came from the bundle.
			refreshNeeded = playlistExpandable = Playlist.isExpandable(this, pro.holy.bible.king.james.R.array.Audio177968_track_types,
					pro.holy.bible.king.james.R.array.Audio177968_track_files);
		}
		if (Audio177968_PlaylistManager.isExpanding(this)) {
			startRefreshing();
		}
	}

	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	findViewById(pro.holy.bible.king.james.R.id.contentAdLayout);
	AdManager.load();

	// "window" is the WINDOW_SERVICE name.
	Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
	if (defaultDisplay != null) {
		displayRotation = defaultDisplay.getRotation();
	}
	// -1 makes applyThemeColors take its colors from the toolbar theme.
	applyThemeColors(-1);
}

/**
 * The share item is shown as an action with the share icon, or removed. The refresh item is kept
 * only when refreshNeeded, and a spinner requested before the menu existed starts now.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(pro.holy.bible.king.james.R.menu.audio_list_options_menu, menu);
	if (shareActionEnabled) {
		MenuItem item = menu.findItem(pro.holy.bible.king.james.R.id.share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(pro.holy.bible.king.james.R.drawable.ic_share_black_24dp);
			}
		}
	}
	else {
		menu.removeItem(pro.holy.bible.king.james.R.id.share);
	}
	if (refreshNeeded) {
		refreshItem = menu.findItem(pro.holy.bible.king.james.R.id.refresh);
		if (progressPending) {
			startRefreshing();
		}
	}
	else {
		refreshItem = null;
		menu.removeItem(pro.holy.bible.king.james.R.id.refresh);
	}
	return super.createOptionsMenu(inflater, menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	boolean processed = false;
	switch (item.getItemId()) {
		case pro.holy.bible.king.james.R.id.goto_current_track: {
			Toast.makeText(this, pro.holy.bible.king.james.R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		}
		case pro.holy.bible.king.james.R.id.stop: {
			// Stop playback
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio177968.this, audioService.getClass()));
			}
			processed = true;
			break;
		}
		case pro.holy.bible.king.james.R.id.refresh: {
			// Note current position, load the list again
			savePreferences();
			// The scroll position is saved first, so updateList can restore it when EXPANDED
			// arrives.
			loadPlaylist();

			getEventName();
			getString(pro.holy.bible.king.james.R.string.Audio177968_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio177968");
			Analytics.logEvent("Audio", "Refresh", null);

			processed = true;
			break;
		}
		case pro.holy.bible.king.james.R.id.share: {
			// Share text prefers the live service: its now-playing title (unless empty or
			// no_track) plus the uri of a shareable current item. Otherwise it uses the playlist's
			// current item, and finally a fallback name.
			String nowPlayingText = "";

			// Use current info from playback, if possible
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null && title.length() > 0) && !title.equals(getString(pro.holy.bible.king.james.R.string.no_track))) {
					nowPlayingText = getString(pro.holy.bible.king.james.R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(pro.holy.bible.king.james.R.string.listening_to,
						DisplayNames.getName(this, lastTrackIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			processed = true;
			break;
		}
		case pro.holy.bible.king.james.R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case pro.holy.bible.king.james.R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case pro.holy.bible.king.james.R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		}
		case pro.holy.bible.king.james.R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		}
		case pro.holy.bible.king.james.R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		}
	}
	// Items not handled above go to the base class.
	if (!processed) {
		processed = super.onOptionsItemSelected(item);
		if (processed) {
			return true;
		}
	}
	return processed;
}

/**
 * Checks the submenu entries that match the saved modes. Any repeat mode other than ONE_TRACK or
 * ALL_TRACKS checks repeat off.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	// Check the current mode in each submenu
	MenuItem shuffleMenu = menu.findItem(pro.holy.bible.king.james.R.id.shuffle_mode);
	if (shuffleMenu != null) {
		SubMenu submenu = shuffleMenu.getSubMenu();
		if (submenu != null) {
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? pro.holy.bible.king.james.R.id.shuffle_mode_off
					: pro.holy.bible.king.james.R.id.shuffle_mode_on;
			MenuItem menuItem = submenu.findItem(id);
			if (menuItem != null) {
				menuItem.setChecked(true);
			}
		}
	}
	MenuItem repeatMenu = menu.findItem(pro.holy.bible.king.james.R.id.repeat_mode);
	if (repeatMenu != null) {
		SubMenu submenu = repeatMenu.getSubMenu();
		if (submenu != null) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			int id = pro.holy.bible.king.james.R.id.repeat_mode_off;
			switch (repeatMode) {
				case ONE_TRACK: {
					id = pro.holy.bible.king.james.R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					id = pro.holy.bible.king.james.R.id.repeat_mode_all;
					break;
				}
				default: {
					break;
				}
			}
			MenuItem menuItem = submenu.findItem(id);
			if (menuItem != null) {
				menuItem.setChecked(true);
			}
		}
	}
	return super.onPrepareOptionsMenu(menu);
}

/**
 * Codes 1 to 3 are the sound types passed from requestStoragePermissionAndSet; a grant sets that
 * sound for permissionTrackIndex. Other codes go to the base class. The pending fields are cleared
 * in every case.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	permissionRequestCode = -1;
	permissionTrackIndex = -1;
}

@Override
protected void onRestart() {
	super.onRestart();
	// Ads resume on restart only for expandable playlists.
	if (playlistExpandable) {
		AdManager.resume();
	}
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
	// retainingConfig is set when a configuration instance is retained; onPause clears it.
	retainingConfig = true;
	return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Saves the track-info dialog contents, spinner and refresh flags, expandability and title under
 * keys that onCreate reads back. The scroll offset is stored only while the dialog is showing and
 * its view exists.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (trackInfoItem != null) {
		outState.putParcelable("GettingTrackInfo", trackInfoItem);
	}
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null) {
		View scrollView = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.scrollview);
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
	outState.putBoolean("StartProgressWhenActionReady", progressPending);
	outState.putBoolean("NeedRefreshAction", refreshNeeded);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
}

/**
 * True for a non-null uri different from lastBadHtml. onPrepareDialog uses it to decide on a live
 * metadata fetch, and loadTrackInfo uses it for its analytics label.
 */
private boolean isNewBadHtml(String uri) {
	boolean newUri = uri != null && !uri.equals(lastBadHtml);
	return newUri;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Code 50 comes back from the write-settings screen that requestSettingsPermission opened. If
	// writing is now allowed and a request is pending, the flow continues to the storage
	// permission; otherwise the pending request is dropped.
	if (requestCode == 50) {
		// If we have a pending request, proceed with it
		if (canWriteSettings()) {
			if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
				requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
			}
		}
		else {
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Dialog 2 fills the track-info view: the title or a placeholder, then artist, album, year, stream
 * status and description. Each has its heading and divider hidden when empty. Dialog 3 is the
 * progress dialog, and preparing it starts the metadata fetch for trackInfoItem.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	switch (id) {
		case 2: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(pro.holy.bible.king.james.R.id.title_text);
				if (tv != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(pro.holy.bible.king.james.R.string.track_has_no_title);
					tv.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(pro.holy.bible.king.james.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(pro.holy.bible.king.james.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(pro.holy.bible.king.james.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(pro.holy.bible.king.james.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(pro.holy.bible.king.james.R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(pro.holy.bible.king.james.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(pro.holy.bible.king.james.R.id.scrollview);
						// Posting the scroll defers it until the view has been laid out, when the
						// ScrollView has a height to scroll within.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case 3: {
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				// Live streams fetch metadata with StreamInfoTask, unless the uri equals
				// lastBadHtml; then the dialog goes straight to empty metadata.
				if (trackItem.type.isLive()) {
					if (isNewBadHtml(trackItem.uri)) {
						trackInfoItem = trackItem;
						StreamInfoTask.ResultListener responder = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(StreamMetadata metadata) {
								loadTrackInfo(trackItem, metadata);
							}
						};
						StreamInfoTask task = new StreamInfoTask(responder);
						trackInfoTask = task;
						task.execute(new String[] {trackItem.uri});
						return;
					}
					loadTrackInfo(trackItem, StreamMetadata.empty());
					return;
				}

				trackInfoItem = trackItem;
				TrackInfoListener responder = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackMetadata metadata) {
						new Audio177968TrackInfoListener(Audio177968.this, trackItem).onTrackInfo(metadata);
					}
				};
				// Asset items open through the asset manager, prefixed with the playlist folder
				// when it is set. For example, folder "audio" with uri "a.mp3" opens
				// "audio/a.mp3".
				if (trackItem.isAsset()) {
					TrackInfoTask task = new TrackInfoTask(responder);
					trackInfoTask = task;
					try {
						String filename = trackItem.uri;
						String directory = playlist != null ? playlist.folder : null;
						if (directory != null && !"".equals(directory)) {
							filename = directory + "/" + filename;
						}
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();

						// If the file is not found, we cannot display this info
						trackInfoTask = null;
						trackInfoItem = null;

						// The empty result is posted rather than run inline, so loadTrackInfo runs
						// after onPrepareDialog returns.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									loadTrackInfo(trackItem, StreamMetadata.empty());
								}
							});
						}
						return;
					}
				}

				// Non-asset items are fetched by their uri.
				TrackInfoTask task = new TrackInfoTask(responder);
				trackInfoTask = task;
				task.execute(new String[] {trackItem.uri});
				return;
			}

			// With no item to describe, the user gets a toast and the failure is logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showToast("Error getting track info");
					}
				});
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			break;
		}
	}
}

/**
 * Binds the audio service once (guarded by bindRequested) and the cache service, registers the
 * three local receivers, and refreshes the controls.
 */
@Override
protected void onStart() {
	super.onStart();

	// Get latest preferences
	playerType = PodcastPreferences.getPlayerType(this);

	// Make sure audio service is active
	if (!serviceBound && !bindRequested) {
		bindRequested = true;
		// The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
		// service if it is not running.
		Intent startIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
		startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
		bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
	}

	// Bind to the cache service; the cache sync task starts once it is bound
	if (!cacheBound) {
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	// Register receivers
	if (audioReceiver == null) {
		IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
		filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
		filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
		filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioReceiver = new AudioServiceReceiver();
		if (audioReceiver != null) {
			broadcastManager.registerReceiver(audioReceiver, filter);
		}
	}

	if (ringtoneReceiver == null) {
		IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
		filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new SetRingtoneReceiver();
		if (ringtoneReceiver != null) {
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
	}

	if (playlistReceiver == null) {
		IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("pro.holy.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("pro.holy.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("pro.holy.bible.king.james.Audio177968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("pro.holy.bible.king.james.Audio177968.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		if (playlistReceiver != null) {
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	// The service may not be bound yet, so this may show the stopped state until
	// onServiceConnected refreshes again.
	refreshPlaybackUi();
}

/**
 * Reverses onStart: saves an expandable playlist, cancels the cache task, unbinds both services
 * and unregisters the receivers. Cached views are dropped, and the blink and spinner are stopped.
 */
@Override
protected void onStop() {
	super.onStop();

	// Save the expandable playlist unless a save is already running
	if (playlistExpandable && !Audio177968_PlaylistManager.isSaving(this)) {
		savePlaylist();
	}

	if (cacheTask != null) {
		// cancel(true) also interrupts the worker, and onPostExecute skips the redraw for a
		// cancelled task.
		cacheTask.cancel(true);
		cacheTask = null;
	}

	if (serviceBound) {
		unbindService(audioConnection);
		serviceBound = false;
		bindRequested = false;
	}

	if (cacheBound) {
		unbindService(cacheConnection);
		cacheBound = false;
	}

	if (audioReceiver != null) {
		broadcastManager.unregisterReceiver(audioReceiver);
		audioReceiver = null;
	}

	if (ringtoneReceiver != null) {
		broadcastManager.unregisterReceiver(ringtoneReceiver);
		ringtoneReceiver = null;
	}

	if (playlistReceiver != null) {
		broadcastManager.unregisterReceiver(playlistReceiver);
		playlistReceiver = null;
	}

	// Dropped so the next start looks the views up again.
	titleView = null;
	progressBar = null;

	resetTimeBlink();
	stopRefreshing();
}

@Override
protected void onPause() {
	super.onPause();

	savePreferences();

	retainingConfig = false;
}

@Override
protected void onResume() {
	super.onResume();
}

@Override
protected void onUserLeaveHint() {
}

/**
 * Clears the running fetch, then posts the dialog switch to the handler. For example, item
 * "Station" with stream song "Song" gives the title "Station", two line separators, then "Song".
 * Without a real result, the title is just the item title and the stream status is empty.
 */
void loadTrackInfo(final AudioItem item, final StreamMetadata metadata) {
	trackInfoTask = null;
	trackInfoItem = null;
	if (handler != null) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Removing dialog 3 discards it, so the next fetch creates a fresh progress
				// dialog.
				removeDialog(3);

				// Format metadata into displayed string
				String shoutcastInfo = "";
				// StreamMetadata.empty() is compared by identity; only a real result builds the
				// status block.
				if (metadata != null && metadata != StreamMetadata.empty()) {
					String eol = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
					}
					else {
						trackInfoTitle = item.title;
					}
					// A non-zero status shows as online. Listener counts and bitrate fill the
					// remaining lines, one per separator.
					shoutcastInfo = getString(metadata.status != 0
							? pro.holy.bible.king.james.R.string.metadata_status_online
							: pro.holy.bible.king.james.R.string.metadata_status_offline) + eol
							+ getString(pro.holy.bible.king.james.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
							+ getString(pro.holy.bible.king.james.R.string.metadata_peak_listeners, metadata.peakListeners) + eol
							+ getString(pro.holy.bible.king.james.R.string.metadata_max_listeners, metadata.maxListeners) + eol
							+ getString(pro.holy.bible.king.james.R.string.metadata_bitrate, metadata.bitrate);
				}
				else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcastInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				// Artist, album and year are blanked, so dialog 2 hides those rows; the
				// description comes from the item.
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				// Showing dialog 2 runs onPrepareDialog, which copies these fields into the view.
				showDialog(2);

				// Analytics
				Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}
}

/**
 * Dialog 2 inflates and keeps trackInfoView; closing it by button or cancel clears
 * showingTrackInfo, so it is not restored. Dialog 3 is an indeterminate progress dialog;
 * cancelling it stops the fetch and discards the dialog.
 */
@Override
protected Dialog onCreateDialog(int id) {
	switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(pro.holy.bible.king.james.R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(pro.holy.bible.king.james.R.string.track_info_dialog_title)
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
		}
		case 3: {
			// Progress shown while track info is fetched
			ProgressDialog dialog = new ProgressDialog(this);
			String message = getString(pro.holy.bible.king.james.R.string.getting_track_info);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
	}
	return super.onCreateDialog(id);
}

/**
 * Cancels a running metadata fetch and drops the service reference before the base class tears
 * down.
 */
@Override
protected void onDestroy() {
	if (trackInfoTask != null) {
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	trackInfoItem = null;
	audioService = null;
	super.onDestroy();
}

/** Brings the cache states of the playlist items in line with the cached files and playback. */
final class SyncCacheTask extends AsyncTask {

	/**
	 * Set before execute; doInBackground reads the playlist and both services through it on a
	 * worker thread.
	 */
	Audio177968 activity;

	@Override
	protected final Object doInBackground(Object[] params) {
		Playlist playlist = activity.playlist;
		boolean result = false;

		if (playlist != null && activity.cacheService != null) {
			boolean connected = NetworkUtils.isConnected();
			if (activity.audioService != null) {
				boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String url = audioItem.uri;
					boolean isThis = audioItem.isSameAs(nowPlaying);

					if (activity.cacheService.hasEntry(url)) {
						CacheItem item = activity.cacheService.getItem(url);
						if (item.downloaded) {
							// Make sure we still have it
							if (!activity.isCachedFileAvailable(url)) {
								activity.cacheService.setItemDownloaded(url, false);
								result = true;
							}
						}
						else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							if (activity.isCachedFileAvailable(url)) {
								activity.cacheService.setItemDownloaded(url, true);
							}
							else {
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							result = true;
						}

						CacheItem.CacheState state = item.state;
						if (connected && state == CacheItem.CacheState.QUEUED) {
							// Resume an interrupted download
							if (audioItem.isCacheable() && !audioItem.type.isLive()) {
								activity.cacheService.downloadFile(audioItem.uri);
							}
						}
						else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!isPlaying || !isThis)) {
							// Remove obsolete playback states
							activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
							result = true;
						}
					}

					if (isPlaying && isThis) {
						CacheItem.CacheState status;
						if (activity.audioService.isPlaying()) {
							status = activity.audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING;
						}
						else {
							if (!activity.audioService.isPaused()) {
								// A current item whose service is neither playing nor paused keeps
								// its state.
								continue;
							}
							status = CacheItem.CacheState.PAUSED;
						}
						activity.cacheService.setItemStatus(url, status);
						result = true;
					}
				}
			}
			else {
				int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String url = audioItem.uri;
					if (activity.cacheService.hasEntry(url)) {
						CacheItem item = activity.cacheService.getItem(url);
						if (item.downloaded) {
							if (activity.isCachedFileAvailable(url)) {
								continue;
							}
							activity.cacheService.setItemDownloaded(url, false);
						}
						else {
							if (item.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (activity.isCachedFileAvailable(url)) {
								activity.cacheService.setItemDownloaded(url, true);
							}
							else {
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
						}
						result = true;
					}
				}
			}
		}
		else if (activity.playlist != null) {
			AudioCacheService service = activity.cacheService;
		}

		// Tells onPostExecute whether any entry changed.
		return new Boolean(result);
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean)result;
		// The list is redrawn only when something changed and the task was not cancelled.
		if (!isCancelled() && changed && activity.recyclerView != null) {
			// Update the view
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final void onCancelled() {
	}
}
}
