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
 * Acts as its own button click listener and as the adapter's context-menu and item-click listener,
 * so every control-bar button, row tap and row menu ends up in this class's methods.
 */
public class Audio177993 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter.ItemClickListener
{
	private static boolean enabled = true;
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
	/**
	 * Last background colour passed to applyColors other than -1; it is painted onto the
	 * music_controls layout when that layout is found.
	 */
	private int musicControlsColor;
	/**
	 * Copy of the text last written by setTrackTitle, kept even when the view is missing; it is
	 * compared with the no_track string to tell a real title from the placeholder and is saved
	 * across recreation.
	 */
	private String statusText;
	/**
	 * Assigned in onServiceConnected and cleared only in onDestroy; serviceBound, not this field,
	 * records whether the binding is currently held.
	 */
	private AudioService playerService;
	/**
	 * Each receiver field is non-null exactly while it is registered with broadcastManager:
	 * onStart registers only when null, and onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection until disconnection or onStop's unbind; onStart binds again
	 * only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	@SuppressWarnings("FieldCanBeLocal")
	private Audio177993.CacheSyncTask syncTask;
	/**
	 * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled with the
	 * trackInfo fields in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, read from the live view in onSaveInstanceState and
	 * restored by posting scrollTo; reset to 0 whenever new track info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what dialog 2 shows; fillStreamTrackInfo or the TrackInfoListener
	 * sets them, and all are saved in the instance state so a recreated activity can show the same
	 * content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched, set before dialog 3 opens and cleared when the info
	 * arrives or the fetch is cancelled; it is saved as a Parcelable, and its presence on restore
	 * sets startProgress in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch for the current track info request; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask loadingTask;
	/**
	 * Uri of the last live stream whose stream info came back null or empty; isNewBadHtml compares
	 * against it so that stream's request is skipped next time.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must load or
	 * expand; it decides between the asynchronous load and the direct build in onCreate, and gates
	 * saving in onStop and the ad resume in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first place that has both the playlist and the service starts playback at
	 * track 0 and clears the flag; autoPlayTrack takes precedence over it.
	 */
	private boolean resumePlaybackPending;
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, null until onCreateOptionsMenu runs with needRefresh set; while it is
	 * null, startRefreshAnimation only records the request in refreshing.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True only when a refresh animation was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu starts the animation then, and stopRefreshAnimation clears it.
	 */
	private boolean refreshing;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistExpandable on a fresh
	 * start and survives recreation through the saved state.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog should be on screen; cleared by its OK and cancel handlers,
	 * and a restored true value sets the playlist load's max age to 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Local copy of the playlist shown in the list; onServiceConnected may replace it with the
	 * service's own instance when both are the same playlist, after which the two share one
	 * object.
	 */
	private Playlist playlist;
	@SuppressWarnings("FieldCanBeLocal")
	private CacheRequest cacheSync;
	/**
	 * Progress uses the same units as playerService.getDuration and getPosition and is formatted
	 * with TimeFormat; updateControls looks it up again each time and onStop nulls it.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index handed to DisplayNames.getName to build the fallback share text when no track label
	 * can be formed.
	 */
	int lastTrackIndex = -1;
	/**
	 * Together with pendingRingtoneType, which holds the row position despite its name, this
	 * remembers a sound request (1 ringtone, 2 notification, 3 alarm) across permission prompts;
	 * both are -1 when nothing is pending and reset whenever the flow ends or is declined.
	 */
	private int pendingRingtoneRequest = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Player type read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused so each message replaces the text of the same Toast.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play, pause, previous and next buttons, the title and time texts and active
	 * indicators; applyThemeColors overwrites it.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators, derived from the accent and the toolbar
	 * theme in applyThemeColors.
	 */
	private int iconColor = -536870913;
	/**
	 * bindRequested stops onStart from issuing a second bind while an earlier one has not
	 * connected yet; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context menu entries are added and which selections are acted on;
	 * as initialised here, ringtone, notification and alarm are off and share is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by each blink tick; it decides whether the next tick shows or hides the current time
	 * view.
	 */
	private boolean blinkState = false;
	/**
	 * Created with no looper argument while the activity is constructed on the main thread, so
	 * runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
	 * whichever of onServiceConnected or refreshPlaylistView first has both the playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;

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
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio177993_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isEnabled(this, "none");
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
	 * A background of -1 keeps the current control-bar colour; the foreground goes to
	 * applyThemeColors, where -1 in turn means take the accent from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1) {
			musicControlsColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(musicControlsColor);
		}
		applyThemeColors(foregroundColor);
	}

	// Get the analytics context
	private static String getAnalyticsEvent()
	{
		// Lower-cases the type name, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// SetRingtoneReceiver: Receives broadcast from SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
		 * unregistered in onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// AudioServiceReceiver: Receives broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the control bar from the service's local broadcasts; onStart registers it for
		 * state, now-playing text, position, track change and error actions.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts arriving while the service holds some other playlist are ignored, so
			// these controls only follow this screen's playlist.
			if (!isPlaylistPlaying())
				return;
			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String state_s = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
				// the service must send one of the enum names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_s);
				switch (state) {
					// Preparing shows the pause button early and resets the bar and time to zero
					// while the new track loads.
					case Preparing:
						if (playerService != null)
							setTrackTitle(playerService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The bar is looked up again here because onStop nulls the field and the
						// Stopped broadcast may be the first event after a restart.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showTitleBlink();
						// Blanks the title only when a real title is showing; the no_track
						// placeholder stays in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Update controls
						updateControls();
						// updateControls reloads duration and position and, because the service
						// now reports playing, posts progressRunnable to start the one-second
						// update loop.
						updatePlayPauseButtons(true);
						showTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Blink the current time while paused
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// Every state change redraws all rows so the adapter can reflect the new playback
				// state.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
			} else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				// Get the new position
				if (seekBar != null) {
					// The position extra uses the seek bar's units; a missing extra moves the bar
					// to 0.
					int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get the new now-playing text
				String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track placeholder; a non-empty text is blanked
				// instead while the service is stopped and a real title is showing, matching what
				// the Stopped case does.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
					&& "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
				// Only an ERROR broadcast reaches this body; its message, when present, replaces
				// the title.
				String msg = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	// AudioCacheServiceReceiver: Receives broadcasts from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// PlaylistManagerReceiver: Receives broadcasts from the playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reacts to the playlist manager's results; load and expand results both arrive
			// through the manager's static loaded-playlist slot rather than in the intent.
			String action = intent.getAction();
			if ("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist was loaded
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// replace is computed before playlist is reassigned: it is true when the service
				// has no playlist or holds the same playlist as the old local copy, so the service
				// is only switched to the new copy when it was not busy with another playlist.
				boolean replace = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
				// A null result leaves the current playlist and view untouched.
				Playlist newPlaylist = Audio177993_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Hands the new copy straight back to the manager for saving, after the
					// current modes were applied to it.
					savePlaylist();

					if (replace) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					updateControls();
					// The controls were just rebuilt, so a paused service restarts the blinking
					// time display.
					if (playerService != null && isPlaylistPlaying() && playerService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist was not loaded
				startPlaylistManager();
			} else if ("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist was expanded
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				boolean replace = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
				Playlist newPlaylist = Audio177993_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (replace) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				// Runs even when no playlist came back, so the refresh spinner never stays on
				// after an expansion result.
				stopRefreshAnimation();
			} else if ("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist was saved
			} else if ("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get status
				String error_s = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
				// Only an expansion error stops the refresh animation; save and load errors leave
				// the screen as it is, and a status that is not a PlaylistStatus name makes
				// valueOf throw.
				if (error_s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error_s);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hand the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds a playlist that does not match the local one, the method returns
		// early unless that service playlist is the same playlist as newPlaylist; in the other
		// cases it carries the service's position over, copies its state and hands newPlaylist to
		// the service.
		if (playerService != null && newPlaylist != null) {
			Playlist serviceCurrent = playerService.getPlaylist();
			if (serviceCurrent != null) {
				Playlist.prepare();
				// Playlist.prepare runs first, before any comparison; matches is tested against
				// the field playlist, not against newPlaylist.
				if (!serviceCurrent.matches(playlist)) {
					if (!serviceCurrent.isSamePlaylist(newPlaylist))
						return;
					// Starts from the service's current index and falls back to finding the
					// service's current item, first by indexOf and then by uri. Example: the
					// service plays index 3, whose item is at index 5 in the new copy; index 3
					// holds a different item, indexOf returns 5, and the new copy's current index
					// becomes 5.
					int newIndex = serviceCurrent.getCurrentIndex();
					// If the current item differs from the service's current item, look it up in the new playlist
					if (newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex), playerService.getCurrentItem())) {
						AudioItem currentItem = playerService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else
							newIndex = -1;
					}
					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}
				// Copying the service's state keeps the new copy's playerState in line with the
				// service, which savePlaylistState later writes to preferences.
				newPlaylist.playerState = playerService.getState();
			}
			// startIndex is reset to 0 after every hand-over to the service, here and at each
			// other setPlaylist call.
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	// Audio service connection instance
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef; the result is null-checked before
			// use below.
			playerService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Update controls to match player state, if playing
			updateControls();
			// If player is paused then start the blink timer
			if (playerService != null && isPlaylistPlaying() && playerService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			// Re-sync internal playlist with playlist from service
			if (playlist != null && playerService != null) {
				Playlist srvcPlaylist = playerService.getPlaylist();
				// An empty or missing service playlist adopts the local one without auto-play;
				// when the service already holds the same playlist, the local copy is replaced by
				// the service's instance so both share one object, index and state.
				if (srvcPlaylist == null || srvcPlaylist.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(srvcPlaylist)) {
						playlist = srvcPlaylist;
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
						PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.setPlaylist(srvcPlaylist);
						}
					}
				}
				// If file index specified, play it
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePlaybackPending = false;
				} else if (resumePlaybackPending) {
					playTrack(0);
					resumePlaybackPending = false;
				}
			}
			// Update shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// playerService is left as it was; only the flag records the lost connection.
			serviceBound = false;
		}
	};

	// Cache service connection instance
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// switchTo and loadAndMerge run before the sync task starts, so the task reads the
			// cache only after both calls.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio177993_cache.dat");
			// A new sync task runs on every cache connection; onStop cancels it and drops the
			// reference.
			syncTask = new CacheSyncTask();
			syncTask.owner = Audio177993.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// cacheService itself is kept; cacheBound alone signals the lost connection, and
			// onStart binds again while it is false.
			cacheBound = false;
			cacheSync = null;
		}
	};

	// Blink timer for repeated blinking
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the current time view between visible and invisible; showTitleBlink
		// stops the timer and forces the view visible again.
		@Override
		public final void run()
		{
			// Do the actual blinking
			if (timeCurrentView != null) {
				if (blinkState)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// Utility method to set the current time view
	private void setCurrentTimeText(String text)
	{
		// Views are looked up lazily and cached; while the view is not found the call does
		// nothing.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	// Utility method to set the total time view
	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	// Utility method to set the track title view
	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so saved state and the placeholder
		// comparisons still see the latest title.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Utility method to show a toast message
	private void showToast(String message)
	{
		// Null or empty messages are ignored; otherwise the single reused Toast gets the new text
		// and is shown again.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Stop the time blink and make the current time visible
	private void showTitleBlink()
	{
		// Does nothing when timeCurrentView has not been looked up yet, so the blink timer keeps
		// running in that case.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Utility method to return the correct ringtone type name
	private String getRingtoneTypeName(int type)
	{
		// Any type other than the three RingtoneManager types throws, so callers must pass one of
		// them.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// Utility method to set a ringtone
	private void setAsRingtone(int context_menu_id, int type)
	{
		// Get the external storage state
		String state = Environment.getExternalStorageState();
		// context_menu_id is the playlist row position. Checks run in order: storage mounted,
		// playlist present, row valid, not a live stream, and for ringtones a device with
		// telephony; each failure shows a long toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(context_menu_id))
				audioItem = playlist.getItem(context_menu_id);
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// Disallow setting ringtones on WIFI-only devices
				if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The item, playlist folder and type go to SetRingtoneService as a start command;
				// its outcome comes back as a broadcast to SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	// Show a message with confirm/decline buttons
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button constant;
		// cancelling through back or an outside touch goes to cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Handle runtime permission grant/deny for file-save
	private void checkRingtonePermission(int request, int context_menu_id)
	{
		// The request and row are stored first so the asynchronous explanation dialog and
		// onRequestPermissionsResult can find them later.
		pendingRingtoneRequest = request;
		pendingRingtoneType = context_menu_id;
		// Check for WRITE_EXTERNAL_PERMISSION
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation; the permission is requested once the user confirms
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int btn)
						{
							switch (btn) {
								case DialogInterface.BUTTON_POSITIVE:
									// The system prompt reuses the stored request code, so
									// onRequestPermissionsResult can map 1, 2 or 3 back to the
									// sound type.
									ActivityCompat.requestPermissions(Audio177993.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneRequest
									);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending request, so a later
									// WRITE_SETTINGS result cannot resume it.
									pendingRingtoneRequest = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneRequest = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					request
				);
			}
		} else {
			// Set the ringtone
			switch (request) {
				// With the storage permission already held, the request acts at once: 1 is
				// ringtone, 2 notification and 3 alarm; any other code does nothing.
				case 1:
					setAsRingtone(context_menu_id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(context_menu_id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(context_menu_id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after acting so onActivityResult and onRequestPermissionsResult see no
			// pending request afterwards.
			pendingRingtoneRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	// Callback method for checkRingtonePermission() (on grant or deny)
	@Override
	public void onRequestPermissionsResult(int request, String permissions[], int[] grantResults)
	{
		// A request acts only when the first result is a grant; an empty result array, as from a
		// cancelled prompt, counts as a denial. Other request codes go to the base class.
		switch (request) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(request, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, so each prompt is answered at most
		// once.
		pendingRingtoneRequest = -1;
		pendingRingtoneType = -1;
	}

	// Callback method for WRITE_SETTINGS permission
	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		// The result code is ignored; only whether WRITE_SETTINGS is now held matters.
		if (request == RQS_WRITE_SETTINGS) {
			if (!canWriteSettings()) {
				pendingRingtoneRequest = -1;
				pendingRingtoneType = -1;
			} else if (pendingRingtoneRequest != -1 && pendingRingtoneType != -1) {
				// With the permission now held, the flow continues into the storage permission
				// check using the remembered request and row.
				checkRingtonePermission(pendingRingtoneRequest, pendingRingtoneType);
			}
		}
		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Start the playlist manager to expand the playlist
	private void startPlaylistManager()
	{
		// Asks the playlist manager to rebuild the playlist from the resource arrays, saving it
		// afterwards under the same file name used for loading.
		Intent intent = new Intent("pro.holy.bible.king.james.Audio177993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177993_PlaylistManager.class);
		// The expander carries the playlist key, load mode, the user's modes and this class name
		// to the manager.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio177993/playlist_513723_552196_177993";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		// Shuffle and repeat modes are per-user
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager reads its starting playlist from this static slot, so it must be filled
		// before startService.
		Audio177993_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177993_track_files);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177993_track_titles);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177993_track_descriptions);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177993_track_types);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177993_playlist.json");
		// SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	// Refresh the recyclerView list to match the current playlist
	private void refreshPlaylistView()
	{
		// Make sure we have a view to work with
		if (recyclerView == null)
			return;
		// Set the playlist adapter
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177993));
		else {
			PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (recyclerAdapter != null)
				recyclerAdapter.setPlaylist(playlist);
		}
		// Scrolls to the row saved by savePlaylistState under listIndex, 0 when nothing was saved.
		SharedPreferences pm = getPreferences(MODE_PRIVATE);
		if (pm != null) {
			int position = pm.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
		// Auto-play a track?
		if (playlist != null && playerService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist; a
			// service paused on this playlist stays paused. Example: paused on this playlist with
			// autoPlayTrack 2 gives replace true, nothing plays and autoPlayTrack becomes -1.
			if (autoPlayTrack >= 0) {
				// Start auto playback at requested track
				boolean replace = playlist.isSamePlaylist(playerService.getPlaylist());
				// The request is consumed even when this check declines to play.
				if (playerService.isStopped() || (playerService.isPaused() && !replace))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (resumePlaybackPending) {
				// Resume playback at the first track
				boolean replace = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !replace))
					playTrack(0);
			} else
				return;
			resumePlaybackPending = false;
		}
	}

	// Return the shared preferences object
	private SharedPreferences getPreferences5()
	{
		// A named preferences file, unlike getPreferences which is per activity, so the shuffle
		// and repeat choices are shared by every screen that opens the same name.
		return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
	}

	// Return the current repeat mode
	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored name wins, with OFF as the default when nothing is stored; a stored string
		// that is not a RepeatMode name makes valueOf throw.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pm = getPreferences5();
		if (pm != null) {
			repeatMode = Playlist.RepeatMode.valueOf(pm.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			// Default to last playlist, then player service, then repeat off
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (playerService != null)
				repeatMode = playerService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	// Return the current shuffle mode
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences pm = getPreferences5();
		if (pm != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(pm.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			// Default to last playlist, then player service, then shuffle off
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (playerService != null)
				shuffleMode = playerService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	// Set the current shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		// Sets the mode on the local playlist and on the service's playlist, shuffling the local
		// one when SHUFFLE is chosen.
		Playlist serviceList = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (playerService != null)
			serviceList = playerService.getPlaylist();
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is shuffled only when there is no local copy or hasSameOrder
			// reports a different order from it, so an order already shuffled above is not
			// shuffled again.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, before the optional toast.
		SharedPreferences pm = getPreferences5();
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// The mode is stored by enum name, which getShuffleMode reads back with valueOf.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	// Set the current repeat mode
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		// Service first, then the local playlist, indicator and preferences, so each holder of the
		// mode agrees.
		if (playerService != null)
			playerService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences pm = getPreferences5();
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// The menu path passes null, which suppresses the toast; the control-bar toggle passes a
		// message.
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	// Set the shuffle indicator
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SEQUENTIAL resets the drawable and uses the icon colour; SHUFFLE keeps the current
		// drawable and only tints it with the accent colour.
		int color;
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Set the repeat indicator
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// OFF and ALL_TRACKS use the same repeat drawable and differ only in tint; ONE_TRACK swaps
		// in the repeat-one drawable.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		int color;
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Return true if current playlist is playing
	private boolean isPlaylistPlaying()
	{
		// True whenever the service holds this playlist, whatever its playback state, so paused
		// and stopped still count.
		return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	// Update play/pause buttons
	private void updatePlayPauseButtons(boolean enable)
	{
		// The pause button shows only when enable is true and the service holds this playlist;
		// otherwise the play button shows, so when both views exist exactly one is visible.
		boolean mainControls = enable && isPlaylistPlaying();
		// Hide the play button while playing
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (mainControls)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		// Show the pause button while playing
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (mainControls)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Ask the playlist manager to save the playlist
	private void savePlaylist()
	{
		// Asks the manager to save under the same file name that onCreate loads from.
		Intent intent = new Intent("pro.holy.bible.king.james.Audio177993.PlaylistManager.action.SAVE", null, this, Audio177993_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177993_playlist.json");
		// The manager reads the playlist from this static slot, so it must be filled before
		// startService.
		Audio177993_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Update the player controls
	private void updateControls()
	{
		// Get a reference to the seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The bar is looked up again each time because onStop nulls it; without it nothing else is
		// updated.
		if (seekBar == null)
			return;
		// With no service, or the service on another playlist, everything resets: disabled bar at
		// 0, 0:00 times, no_track title, and a redraw of the rows.
		if (playerService == null || !isPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTitleBlink();
			RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
			if (recyclerAdapter != null)
				recyclerAdapter.notifyDataSetChanged();
		} else {
			seekBar.setEnabled(true);
			// Initialize the seek bar
			if (playerService.hasTrack()) {
				// The maximum is set from the duration before any progress, so the position fits
				// the bar's range.
				seekBar.setMax(playerService.getDuration());
				// If we don't have a title yet (e.g. the activity was re-created), show the now-playing text
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(playerService.getNowPlayingText());
				// Set the initial position
				int position = playerService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// Set the total time
				int total = playerService.getDuration();
				if (total != -1)
					setTotalTimeText(TimeFormat.format(total));
				else
					setTotalTimeText("0:00");
				// While playing, the progress loop starts one second later.
				if (playerService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			} else {
				seekBar.setProgress(0);
			}
			// Set the seek bar change callback
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only on this playlist; setProgress calls from the
					// loop or from broadcasts arrive with fromUser false and are ignored.
					if (fromUser && playerService != null) {
						if (isPlaylistPlaying())
							playerService.seekTo(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
					// Nothing to do
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
					// Nothing to do
				}

			});
			// Make sure the play/pause buttons are showing the correct button
			updatePlayPauseButtons(playerService.isPlaying());
		}
	}

	// Update loop for player progress
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run()
		{
			// Runs every second only while the service reports playing; pausing or stopping ends
			// the chain until updateControls posts it again.
			if (playerService != null) {
				if (seekBar != null) {
					int position = playerService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (playerService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The local broadcast manager is fetched first because onStart uses it to register the
		// receivers.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio177993_activity_title);

		// Inflate the control bar
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// The control bar is a ViewStub replaced by the music_controls layout; NO_ID lets the
			// inflated layout keep its own root id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Add the event handlers for the player buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip measuring itself again when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean startProgress = false;
		// Restores dialog, title and refresh state after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means a track info fetch was in progress; startProgress
			// records it for the max age below.
			if (pendingItem != null)
				startProgress = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			// refreshing and needRefresh come back so onCreateOptionsMenu can restart an
			// interrupted refresh animation.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if a track to auto-play was passed via the intent
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not start the same
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every creation, so only an explicit setter can ask for a resume.
		resumePlaybackPending = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent; only the refresh state is restored.
		if (!Audio177993_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio177993_track_types,
				R.array.Audio177993_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// maxAge is 0 when a track info dialog was showing or loading, otherwise one day,
				// 24 x 60 x 60 x 1000 = 86,400,000 ms, passed to the manager as MAX_AGE_MILLISECS.
				long maxAge = showingTrackInfo || startProgress ? 0L : 1L * 24L * 60L * 60L * 1000L; // 1 day
				// Load playlist
				Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177993.PlaylistManager.action.LOAD", null, this, Audio177993_PlaylistManager.class);
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177993_playlist.json");
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// A playlist that is not expandable is built at once from the resource arrays with
				// the stored modes and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio177993/playlist_513723_552196_177993";
				expander = expander.fromResources(this,
						R.array.Audio177993_track_files,
						R.array.Audio177993_track_titles,
						R.array.Audio177993_track_descriptions,
						R.array.Audio177993_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation these flags already came from the saved state, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio177993_track_types, R.array.Audio177993_track_files);
				needRefresh = playlistExpandable;
			}
			// Shows the spinner for an expansion that is still running; if the menu does not exist
			// yet the request is deferred.
			if (Audio177993_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Make volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Configure the ads
		findViewById(R.id.contentAdLayout);
		AdManager.load();

		// Save the display rotation
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is read once here from the default display.
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();
		// Theme colors
		applyThemeColors(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read again on each start, so a changed preference takes effect after
		// returning to the screen.
		streamMode = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed; bindService does not pass
		// the intent's action to onStartCommand.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
			intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start while unbound; its connection callback starts
		// the cache sync.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Registered with the local broadcast manager, so only broadcasts sent inside this app
		// process arrive.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("pro.holy.bible.king.james.Audio177993.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		// Refreshes the controls from whatever playerService still holds; the connection callback
		// refreshes them again once the binding completes.
		updateControls();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Ads resume only for expandable playlists.
		if (playlistExpandable)
			AdManager.resume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		// List position and playback index are saved on every pause, so refreshPlaylistView can
		// scroll back later.
		super.onPause();
		// Save where we left off in the list
		savePlaylistState();
		retained = false;
	}

	// Plays the selected track
	private void playTrack(int trackIndex)
	{
		// Set the last played position
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		// The adapter lookup only confirms that the index maps to an item; playback also needs
		// playerService, otherwise nothing is sent.
		PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = recyclerAdapter != null ? recyclerAdapter.getItem(trackIndex) : null;
		// The service gets the local playlist and a start command carrying the index, without
		// auto-play.
		if (item != null && playerService != null) {
			// Start playing the track
			playerService.setPlaylist(playlist);
			playerService.startIndex = 0;
			playerService.setAutoPlay(false);
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the view reference makes the next updateControls treat the title as missing
			// and load the service's now-playing text.
			trackTitleView = null;
			// If the binding was lost, the play intent is also used to bind again and the controls
			// refresh on connection.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else
				updateControls();
		}
	}
	
	// Update shared preferences with playlist state
	private void savePlaylistState()
	{
		// Stores the first fully visible row plus the playlist's state name and current index in
		// the per-activity preferences.
		if (layoutManager != null) {
			int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
			// is stored as 0.
			if (curIndex == -1)
				curIndex = 0;
			SharedPreferences pm = getPreferences(MODE_PRIVATE);
			if (pm != null) {
				SharedPreferences.Editor editor = pm.edit();
				if (editor != null) {
					editor.putInt("listIndex", curIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		// Saves, cancels the cache sync, unbinds both services, unregisters all receivers and
		// drops cached view references so they are looked up again after a restart.
		super.onStop();
		// Save the playlist and unregister the broadcast receivers
		if (playlistExpandable) {
			// An expandable playlist is saved unless the manager is already saving or expanding
			// it, in which case it will save itself.
			if (!Audio177993_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		// Cancelling with true allows interruption of the background pass; onPostExecute then
		// skips the redraw.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// bindRequested is reset together with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Views are looked up again on next use; showTitleBlink still sees the cached time view
		// and leaves it visible.
		trackTitleView = null;
		seekBar = null;
		showTitleBlink();
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Handle clicks on the player buttons
	@Override
	public void onClick(View v)
	{
		// Play hands the local playlist to the service and plays its current index, 0 without a
		// playlist, then logs the play.
		if (v != null) {
			int buttonId = v.getId();
			if (buttonId == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getString(R.string.Audio177993_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio177993");
				}
			} else if (buttonId == R.id.pause) {
				if (playerService != null)
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
			} else if (buttonId == R.id.stop) {
				if (playerService != null)
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
			} else if (buttonId == R.id.prev) {
				// Previous and next go to the service only when it holds this playlist; otherwise
				// they just move the local current index and redraw, without starting playback.
				if (isPlaylistPlaying())
					startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null)
						recyclerAdapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (buttonId == R.id.next) {
				if (isPlaylistPlaying())
					startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null)
						recyclerAdapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (buttonId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, each with a confirming toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (buttonId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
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

	// Build the "listening to" text for an item: title, details in parentheses and the url if shareable
	private String getTrackLabel(AudioItem item)
	{
		// Builds the listening_to text from the title with any artist, album and year in
		// parentheses. Example: title "Intro", artist "X", year "1999", no album gives "Intro (X,
		// 1999)"; album "B" alone gives "Intro (B)".
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With no details at all the bare title is used without parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							details = details + year;
					} else {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				// A shareable item gets its uri appended after a space.
				label = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title only the uri is used; a null item or empty uri leaves the label
				// empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					label = item.uri;
			}
		}
		// The result is always wrapped in the listening_to string.
		return getString(R.string.listening_to, label);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions get no menu; the row position becomes each entry's item id and the
		// group id names the action, which onContextItemSelected relies on.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item; the sound and share entries
			// follow their flags.
			menu.add(MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs a device with telephony, matching the check setAsRingtone
		// makes later.
		if (ringtoneAllowed && isCellularPhone())
			menu.add(MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(MENU_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(MENU_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Context menu group ids; the sound groups use the values 1 to 3, the same numbers as the RQS
	 * request codes below.
	 */
	private static final int MENU_SHARE_ID = 4;
	private static final int MENU_TRACK_INFO_ID = 6;

	// Fill the track info fields from the item and the stream's metadata
	private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		// Compared with StreamMetadata.empty() by reference, so only that shared instance or null
		// count as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String line_sep = System.getProperty("line.separator");
			// With a current song title, it follows the item's title after a blank line.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + line_sep + line_sep + metadata.getSongTitle() : item.title;
			// The extra section lists online status, current and unique listeners, peak and
			// maximum listeners and bitrate, one per line.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_sep +
				getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + line_sep +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + line_sep +
				getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + line_sep +
				getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Clears the pending request immediately, before the posted work runs.
		loadingTask = null;
		pendingItem = null;
		// Can be called from a task callback, so the dialog work is posted: the progress dialog is
		// removed and the info dialog shown with the scroll reset.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					fillStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewBadHtml(String url)
	{
		// True for a non-null url that differs from lastBadHtml; null urls are never fetched.
		return url != null && !url.equals(lastBadHtml);
	}

	// Returns true if the named file exists in the audio cache
	private boolean cachedFileExists(String fileName)
	{
		// A missing cache service, null or empty name, or a file absent from the path the cache
		// reports all count as not cached.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position; items with id -1 go to the base class.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int position = itemId;
		int group = item.getGroupId();
		// Track info sets pendingItem and opens dialog 3, whose onPrepareDialog starts the fetch.
		if (group == MENU_TRACK_INFO_ID) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent;
		// A break menuGroups leaves both switches and reaches the final return true; a plain break
		// inside the inner switch falls through to the analytics log instead.
		menuGroups:
		switch (group) {
			case MENU_RINGTONE_ID:
				// Each sound entry checks WRITE_SETTINGS first and then the storage permission;
				// when its flag is off the selection is simply consumed.
				if (ringtoneAllowed) {
					// Handle WRITE SETTINGS permission
					if (canWriteSettings()) {
						checkRingtonePermission(RQS_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(RQS_RINGTONE, position);
					}
					return true;
				}
				break;
			case MENU_NOTIFICATION_ID:
				if (notificationAllowed) {
					// Handle WRITE SETTINGS permission
					if (canWriteSettings()) {
						checkRingtonePermission(RQS_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(RQS_NOTIFICATION, position);
					}
					return true;
				}
				break;
			case MENU_ALARM_ID:
				if (alarmAllowed) {
					// Handle WRITE SETTINGS permission
					if (canWriteSettings()) {
						checkRingtonePermission(RQS_ALARM, position);
					} else {
						requestWriteSettingsPermission(RQS_ALARM, position);
					}
					return true;
				}
				break;
			case MENU_SHARE_ID:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist == null)
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					else {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String msg = getTrackLabel(audioItem);
							// A non-empty label always comes back from getTrackLabel, since it
							// wraps even an empty label in listening_to.
							if (msg.length() == 0)
								msg = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			default:
				switch (group) {
					// Groups 11 to 19 act on the row's cache entry or playback; anything else goes
					// to the base class.
					case 11:
						// Download and play when done
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
								// Fresh request codes keep both PendingIntents from matching
								// earlier ones with equal intents, which Android would otherwise
								// reuse.
								int actionCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
								playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
									playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
								playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177993_PlaylistManager.getPackagePrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
								Intent loadIntent = Audio177993_PlaylistManager.createLoadIntent(this, "Audio177993_playlist.json");
								playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								// The play intent carries the row, playlist id, manager prefix,
								// optional title and a PendingIntent that reloads the saved
								// playlist, and it is given to the cache as the autoplay action.
								PendingIntent autoplay = PendingIntent.getService(this, actionCode, playIntent, 0);
								if (autoplay != null) {
									// With a bound cache service the call is direct; otherwise the
									// same request goes as a DOWNLOAD start command with the
									// PendingIntent attached.
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true, autoplay);
										break;
									}
									intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
									intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
									intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoplay);
									startService(intent);
									break;
								}
								// Reached only when PendingIntent.getService returned null.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break menuGroups;
					// Download without playing, again direct when bound and a start command
					// otherwise; live and non-cacheable items are skipped.
					case 12:
						// Download without playing
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri);
									return true;
								}
								intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
								intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break menuGroups;
					// Cancelling needs a bound cache service; there is no start-command fallback.
					case 13:
						// Cancel the download
						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break menuGroups;
					// Both groups play the row and then log the play after the inner switch.
					case 14:
					case 15:
						playTrack(position);
						break;
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds.
					case 16:
						if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
							startService(intent);
							return true;
						}
						break menuGroups;
					case 17:
						if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
							startService(intent);
							return true;
						}
						break menuGroups;
					// On the current playing row it seeks the service to 0 and clears the saved
					// progress; on other rows it only clears progress in the cache. true is
					// returned early only after a redraw.
					case 18:
						// Rewind to the start of the track
						if (playerService != null && playlist != null) {
							boolean handled = false;
							if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								playerService.startIndex = 0;
								playerService.setAutoPlay(false);
								playerService.seekTo(0);
								if (cacheService != null)
									cacheService.setItemProgress(playlist.getUri(position), 0);
								handled = true;
							} else if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(position), 0);
								handled = true;
							}
							if (handled) {
								RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
								if (recyclerAdapter != null) {
									recyclerAdapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuGroups;
					// Deletes the cached file, directly when bound, otherwise through a DELETE
					// start command.
					case 19:
						// Delete the cached file
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								if (cacheService != null) {
									cacheService.deleteFile(audioItem.uri);
									return true;
								}
								intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
						break menuGroups;
					default:
						return super.onContextItemSelected(item);
				}
				// Only groups 11, 14 and 15 can fall through to here; the play is logged and the
				// selection consumed.
				getAnalyticsEvent();
				getString(R.string.Audio177993_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio177993");
				return true;
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: each is built once and refilled by onPrepareDialog every time it is
		// shown, until removeDialog discards it.
		switch (id) {
			case 2: // Show track info
				// Inflated without a parent because the alert dialog supplies its own container.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id)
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
			case 3: // Get track info progress dialog
				// Indeterminate because the fetch reports no progress.
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling also cancels the fetch and removes the dialog, so the next
						// showDialog(3) builds and prepares a fresh one.
						if (loadingTask != null) {
							loadingTask.cancel(true);
							loadingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 shows each field's heading, line and text only when the value is non-empty;
		// dialog 3 starts the fetch when prepared, so showing it again restarts the work for
		// pendingItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Fills only while showingTrackInfo is set; an untitled track shows the
				// track_has_no_title text.
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					// The same three-view pattern repeats for album, year, stream info and
					// description.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View instance = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (instance != null)
							instance.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (instance != null)
							instance.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					instance = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (instance != null)
							instance.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (instance != null)
							instance.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					instance = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (instance != null)
							instance.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (instance != null)
							instance.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					instance = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (instance != null)
							instance.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (instance != null)
							instance.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					instance = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (instance != null)
							instance.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has laid out its
							// content.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (instance != null)
							instance.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// A null pendingItem removes the dialog through a post and logs the failure.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams report their metadata through 7.html
					if (item.type.isLive()) {
						// Skip the request if this url is already known to have no metadata
						if (isNewBadHtml(item.uri)) {
							// Live streams use StreamInfoTask; a uri already in lastBadHtml skips
							// the request and shows the empty stream info at once.
							pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
								@Override
								public void onResult(StreamMetadata metadata)
								{
									// A null or empty result marks this uri, so later requests for
									// it skip the fetch.
									if (metadata == null || metadata == StreamMetadata.empty())
										lastBadHtml = item.uri;
									showTrackInfo(item, metadata);
								}
							});
							loadingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;
						// Non-live items are read for tags; the item's own title is used when the
						// file has none, and dialog 2 is shown directly.
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackMetadata info)
							{
								String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
								removeDialog(3);
								loadingTask = null;
								pendingItem = null;
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						// Asset items are opened through the asset manager, other items by uri.
						if (item.isAsset()) {
							TrackInfoTask task = new TrackInfoTask(listener);
							loadingTask = task;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder is prefixed when set: folder "audio" and uri
								// "a.mp3" give "audio/a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// When the asset cannot be opened the dialog still appears, with
								// the item's own title and description.
								e.printStackTrace();
								loadingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(3);
											fillStreamTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							TrackInfoTask task = new TrackInfoTask(listener);
							loadingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling stops a late callback from showing a dialog for a destroyed activity.
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		// The service reference is dropped here, not in onStop.
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change retention; onPause sets the flag back to false.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void setBlackIcon(MenuItem item, int id)
	{
		// Forces the item into the action bar with the given icon.
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(id);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is written only when present, so its absence on restore means no fetch was
		// running.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// key is missing and restore defaults to 0.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the action bar when showShareAction is set and removed
		// otherwise.
		MenuInflater inflater = getMenuInflater();
		// Add the menu items
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				setBlackIcon(item, R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh item is kept only with needRefresh; a refresh requested before the menu
		// existed starts now that the item is available.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The result is whatever the base class's createOptionsMenu returns.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle mode
		MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entries that match the stored modes each time the menu opens.
		if (playlistMode != null) {
			SubMenu playlistMenu = playlistMode.getSubMenu();
			if (playlistMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int items;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					items = R.id.shuffle_mode_off;
				else
					items = R.id.shuffle_mode_on;
				MenuItem selected = playlistMenu.findItem(items);
				if (selected != null)
					selected.setChecked(true);
			}
		}
		// Repeat mode
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatMenu = repeatMode.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				int items = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						items = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						items = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selected = repeatMenu.findItem(items);
				if (selected != null)
					selected.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean handled = false;
		// handled stays false for unknown items and the shuffle entries, which are then passed to
		// the base class, whose result decides the return value.
		switch (item.getItemId()) {
			case R.id.share:
				String curTrackTitle = "";
				// With a service track, the share text is the now-playing text unless it is the
				// placeholder, plus the uri when shareable; otherwise the local current item's
				// label; otherwise a DisplayNames fallback.
				if (playerService != null && playerService.hasTrack()) {
					String msg = playerService.getNowPlayingText();
					if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track)))
						curTrackTitle = getString(R.string.listening_to, msg);
					AudioItem audioItem = playerService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (curTrackTitle.length() > 0)
							curTrackTitle = curTrackTitle + " ";
						curTrackTitle = curTrackTitle + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					curTrackTitle = getTrackLabel(playlist.getCurrentItem());
				}
				// Reached when neither source produced text.
				if (curTrackTitle.length() == 0)
					curTrackTitle = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, curTrackTitle);
				startActivity(intent);
				handled = true;
				break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries change the mode without a toast.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// The repeat entries act only with a playlist; without one the item goes to the base
			// class.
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
			// Saves the list position, then expands again from the resources, starting the refresh
			// animation.
			case R.id.refresh:
				savePlaylistState();
				startPlaylistManager();
				getAnalyticsEvent();
				getString(R.string.Audio177993_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio177993");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.stop:
				// Stop the service
				if (playerService != null) {
					Intent stopMessage = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopMessage);
				}
				handled = true;
				break;
			default:
				break;
		}
		// Items not handled above are consumed only if the base class handles them.
		if (!handled) {
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}

	/**
	 * Request codes for the three sound types; they double as runtime permission request codes and
	 * match the menu group ids 1 to 3.
	 */
	private static final int RQS_RINGTONE = 1;
	private static final int RQS_NOTIFICATION = 2;
	private static final int RQS_ALARM = 3;
	private static final int RQS_WRITE_SETTINGS = 50;
	private static final int MENU_RINGTONE_ID = 1;
	private static final int MENU_NOTIFICATION_ID = 2;
	private static final int MENU_ALARM_ID = 3;

	private boolean canWriteSettings()
	{
		// Before API 23 (M) WRITE_SETTINGS is granted at install, so it counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	// Explain and then open the system screen for the WRITE_SETTINGS permission
	private void requestWriteSettingsPermission(int requestCode, int menuItemId)
	{
		// Stores the request first; on yes the system write-settings screen opens for this package
		// and onActivityResult resumes under RQS_WRITE_SETTINGS.
		pendingRingtoneRequest = requestCode;
		pendingRingtoneType = menuItemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int btn)
				{
					switch (btn) {
						case DialogInterface.BUTTON_POSITIVE:
							// The data uri limits the settings screen to this app's package.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
							startActivityForResult(intent, RQS_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneRequest = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneRequest = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	private boolean isCellularPhone()
	{
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no
		// telephony.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Start the refresh animation, or remember to start it once the menu item exists
	private void startRefreshAnimation()
	{
		boolean pending;
		// With the menu item present its action view is expanded at once; otherwise refreshing
		// records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else
			pending = true;
		refreshing = pending;
	}

	private void stopRefreshAnimation()
	{
		// refreshing is cleared even without a menu item, which cancels a deferred start.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshing = false;
	}

	private void applyThemeColors(int defaultAccent)
	{
		ImageView view;
		// With -1 the accent becomes the toolbar theme's primary text colour when a toolbar theme
		// is set, and keeps its current value otherwise.
		if (defaultAccent == -1) {
			int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				defaultAccent = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleResId));
				accentColor = defaultAccent;
			}
		} else
			accentColor = defaultAccent;
		// The icon colour defaults to the accent and is replaced by the theme's secondary text
		// colour, derived from the accent, when a toolbar theme is set.
		iconColor = accentColor;
		// Check if the toolbar color has been changed by a theme
		int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		// The toolbar theme is looked up again here, so this branch also applies when an explicit
		// accent was given.
		if (styleResId != 0) {
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleResId), accentColor);
		}
		// Change color of the player controls
		view = (ImageView)findViewById(R.id.play);
		// Buttons and time texts take the accent; the shuffle and repeat indicators take the icon
		// colour.
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(accentColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(accentColor);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(accentColor);
	}

	// Brings the cache state of the playlist's items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reconciles each playlist item's cache entry with the files on disk and with the player,
		 * off the main thread, and returns whether anything changed. owner is set before execute
		 * and gives access to the activity's playlist and services.
		 */
		Audio177993 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Without a playlist or a cache service nothing is checked and false is returned.
			Playlist ownerPlaylist = owner.playlist;
			boolean result = false;
			if (ownerPlaylist != null && owner.cacheService != null) {
				// Wi-Fi state is sampled once per run, so queued downloads start only if Wi-Fi was
				// up at that moment.
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				// Is the player service present?
				if (owner.playerService != null) {
					// playing is true when the service holds this playlist; only then can an item
					// be the current one.
					boolean playing = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
					AudioItem currentItem = playing ? owner.playerService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					// The loop stops early when the task is cancelled, leaving later items
					// unchecked.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String fromUri = audioItem.uri;
						// A null or missing item is skipped; isCurrentItem compares against the
						// service's current item.
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						// Verify cache state
						if (owner.cacheService.hasEntry(fromUri)) {
							// An entry marked downloaded keeps the flag only while its file
							// exists; an entry in DOWNLOADED state without the flag gets it when
							// the file exists and is reset to NONE otherwise.
							CacheItem cacheItem = owner.cacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								// A cached flag is kept only while the file
								// exists; anything else clears it.
								if (!owner.cachedFileExists(fromUri)) {
									owner.cacheService.setItemDownloaded(fromUri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Does the cached file exist?
								if (owner.cachedFileExists(fromUri))
									owner.cacheService.setItemDownloaded(fromUri, true);
								else
									owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								result = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads start only on Wi-Fi, and never for live
							// streams.
							if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
								// Queued items start downloading only on Wi-Fi and only when
								// cacheable and not live.
								if (audioItem.isCacheable() && !audioItem.type.isLive())
									owner.cacheService.downloadFile(audioItem.uri);
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrentItem)) {
								// An entry still marked playing or streaming that is not the
								// current item of this playlist is set to STOPPED.
								owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// If playing, update playing/streaming status
						if (playing && isCurrentItem) {
							// The current item becomes STREAMING or PLAYING while playing and
							// PAUSED while paused; a stopped player leaves its status unchanged.
							CacheItem.CacheState newState;
							if (owner.playerService.isPlaying()) {
								if (owner.playerService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							} else if (owner.playerService.isPaused())
								newState = CacheItem.CacheState.PAUSED;
							else
								continue;
							owner.cacheService.setItemStatus(fromUri, newState);
							result = true;
						}
					}
				} else {
					// Without a player service only the downloaded flag and the file on disk are
					// reconciled; playback states are left alone.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String fromUri = audioItem.uri;
						if (owner.cacheService.hasEntry(fromUri)) {
							CacheItem cacheItem = owner.cacheService.getItem(fromUri);
							// An existing file keeps the flag with no change counted.
							if (cacheItem.downloaded) {
								if (owner.cachedFileExists(fromUri))
									continue;
								owner.cacheService.setItemDownloaded(fromUri, false);
							} else {
								// Entries neither flagged nor in DOWNLOADED state are skipped
								// without counting a change.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								// Does the cached file exist?
								if (owner.cachedFileExists(fromUri))
									owner.cacheService.setItemDownloaded(fromUri, true);
								else
									owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
							}
							result = true;
						}
					}
				}
			}
			// Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean result = (Boolean)o;
			// Cancelled runs and runs with no change skip the redraw.
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter recyclerViewAdapter = owner.recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Plays the clicked track
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getString(R.string.Audio177993_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio177993");
		}
	}
}
