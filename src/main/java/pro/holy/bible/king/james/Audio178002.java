/*
 * Runs a screen for one audio playlist: it plays, pauses, skips, shuffles and repeats tracks
 * through a bound player service, and offers per-track actions such as sharing, caching, track
 * info and setting a track as a ringtone. onCreate either builds the playlist from resources at
 * once or asks the playlist manager service to load or expand it; the manager's LOADED and
 * EXPANDED broadcasts then swap the new list in. onStart binds the player and cache services and
 * registers three local broadcast receivers, and onStop undoes all of this, so the service fields
 * are null or stale outside that window. refreshPlaybackUi redraws the playback bar from service
 * state, driven by the service connection, state broadcasts and a one-second progress runnable.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both the local playlist
 * and the service's copy.
 */
package pro.holy.bible.king.james;

import android.annotation.SuppressLint;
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
 * Acts as the click listener for the playback controls and as the adapter's listener for row taps
 * and row context menus.
 */
public class Audio178002 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; shouldShowAds asks it
	 * whether ads are on.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The progress dialog
	 * starts the info fetch, and its result then opens the info dialog.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It differs
	 * from 1 to 3, which requestRingtonePermission uses as storage permission request codes.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Milliseconds between progress bar updates while a track plays.
	 */
	private final static int UPDATE_UI_INTERVAL = 1000;

	/**
	 * Contents of the track info dialog. They are kept here so onPrepareDialog can redraw them and
	 * onSaveInstanceState can carry them across a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is non-null only while a fetch is in flight, and it is
	 * saved as GettingTrackInfo so a recreated activity treats the fetch as pending.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata lookup returned null; hasNewTrackInfo compares
	 * against it so the same stream is not fetched again.
	 */
	volatile String lastBadHtml;

	private int accentColor;
	/**
	 * Last text passed to setTrackTitle, saved across recreation. Several places compare it with
	 * the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * True when the playlist comes from the playlist manager (JSON file) rather than straight from
	 * resources. It decides whether onStop saves the file and whether onRestart resumes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are ready; it is cleared
	 * after any autoplay attempt.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	/**
	 * Set when the refresh animation was asked for before the menu item existed;
	 * onCreateOptionsMenu starts the animation when it finds this set.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; it is only set for expandable playlists.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * Local playlist. It may be replaced by the service's copy on connect or by a list the manager
	 * broadcasts.
	 */
	private Playlist playlist;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
	 * that item.
	 */
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Passed to DisplayNames.getName to build fallback share text when no track description is
	 * available.
	 */
	int currentTrackIndex = -1;

	/**
	 * Type (1 ringtone, 2 notification, 3 alarm) and track of a ringtone request, carried across
	 * the asynchronous permission dialogs and results; -1 means none. Every outcome resets both
	 * fields.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;

	/**
	 * Local cache for the network streaming preference
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Created once and reused by showToast, so a new message replaces the one already shown
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Tint colours for the controls; applyThemeColors overwrites them from the toolbar theme when
	 * that theme exists.
	 */
	private int colorActive = 0xDFFFFFFF;
	private int colorInactive = 0xDFFFFFFF;

	/** View for track info dialog */
	private View trackInfoView;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest cacheConnection;

	/** True if we are bound to the player service. */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called for the player, so onStart does not bind a second time while
	 * a connection is still pending.
	 */
	private boolean bindRequested = false;

	// Capabilities / settings
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Controls whether the share action appears in the options menu.
	 */
	private boolean rotationAllowed = true;

	/**
	 * Visibility the next blink tick applies to the current time text; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the main thread, so posts from task callbacks run their dialog changes on the
	 * main thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by the service connection or by refreshTrackList.
	 */
	private int autoPlayTrack = -1;

	private CacheSyncTask cacheSyncTask;

	/** Most recent player service broadcast receiver. */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Obtained in onCreate, before onStart needs it to register receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	/** Most recent player service connection. */
	private AudioService audioService;
	/** True if we are bound to the audio cache service. */
	private boolean cacheBound;
	/**
	 * Null until the cache service connects; several actions fall back to starting that service
	 * with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	/** Most recent ring tone service broadcast receiver. */
	private SetRingtoneReceiver ringtoneReceiver;
	/** Most recent playlist service broadcast receiver. */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cached views, looked up lazily. onStop clears trackTitleView and seekBar so they are looked
	 * up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Player service connection. On connect it stores the service, redraws the bar, reconciles the
	 * two playlists, then runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; audioService is null-checked
			// before the code below uses it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Redraws before the playlist reconciliation below. Until the playlists are found to
			// match, this may show the idle state.
			refreshPlaybackUi();

			// If player is paused on this playlist, make sure to start blink timer again
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null) blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist musicPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list that is this playlist, its copy is
				// adopted so the current index and order stay in step. If it holds a different
				// non-empty list, neither side changes.
				if (musicPlaylist != null && musicPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(musicPlaylist))
					{
						// Use the service's copy of this playlist
						playlist = musicPlaylist;
						// This reset of startIndex and autoplay runs every time a playlist is
						// handed to or taken from the service.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(musicPlaylist);
					}
				}
				else
				{
					// Service has no playlist yet; hand it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An index from the intent takes priority over playing from the first track. Both
				// flags are cleared so each fires only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Indicators follow the saved preferences, not the service's own mode.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays in place.
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection. On connect it selects the shared cache file, merges this screen's
	 * own cache file into it, then reconciles entries in the background.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// switchTo must run before loadAndMerge so the merge targets the shared file.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio178002_cache.dat");
			// The task is given the activity through a field; it reads the playlist and both
			// services from it on a background thread.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio178002.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * Each tick flips the current time text between visible and invisible, so paused playback
	 * shows a blinking time. It is started for the Paused state and stopped by startTimeBlink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text, then reschedules itself after UPDATE_UI_INTERVAL only
	 * while the service is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				// Update progress if we are currently playing
				int position = audioService.getPosition();
				String currentTime;
				// The service reports -1 when no position is available; the text then shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					currentTime = TimeFormat.format(position);
				}
				else
				{
					seekBar.setProgress(position);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);
				if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, UPDATE_UI_INTERVAL);
			}
		}
	};

	@Override
	protected final String getActivityType() { return "Audio"; }

	@Override
	public final String[] getActivityClasses()
	{
		// Every screen of this kind reads the same class list resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio178002_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void applyColors(int accentColor, int toolbarColor)
	{
		// -1 means no accent colour was given; the controls background is then left as it is.
		if (accentColor != -1)
		{
			this.accentColor = accentColor;

			LinearLayout canvas = (LinearLayout) findViewById(R.id.music_controls);
			if (canvas != null) canvas.setBackgroundColor(this.accentColor);
		}

		applyThemeColors(toolbarColor);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();

		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio178002_activity_title);

		// Inflates the controls layout into the stub once. With NO_ID the inflated root keeps the
		// id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		// Each control may be missing from the layout, so each one is wired only if it is found.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		// The list uses a vertical linear layout; setHasFixedSize tells the RecyclerView that
		// content changes do not alter its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a restored instance had the info dialog open or an info fetch in flight. In
		// that case the playlist load below must not accept a cached file.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else trackInfoPending = false;

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not replay the autoplay
		// request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the manager is not already loading or expanding, this decides how the playlist is
		// obtained. Expandable lists load from the JSON file through the service; others are built
		// from resources at once.
		if (!Audio178002_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio178002_track_types, R.array.Audio178002_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Reload right away while track info is showing; otherwise allow a day old copy
				long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio178002.PlaylistManager.action.LOAD", null,
					this, Audio178002_PlaylistManager.class);
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178002_playlist.json");
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				// Non-expandable path: builds the list synchronously with the saved shuffle and
				// repeat modes and shows it right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio178002/playlist_513723_552196_178002";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio178002_track_files,
					R.array.Audio178002_track_titles, R.array.Audio178002_track_descriptions,
					R.array.Audio178002_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getSavedShuffleMode();
				loaded.repeatMode = getSavedRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		}
		else
		{
			// The manager is already busy. A fresh start recomputes the flags, while a restored
			// instance keeps the saved ones, and the refresh animation is shown if an expansion is
			// running.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio178002_track_types,
					R.array.Audio178002_track_files);
			}
			if (Audio178002_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.load();

		// Records the display rotation at creation time.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) rotation = defaultDisplay.getRotation();

		// -1 makes applyThemeColors take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check for WRITE_SETTINGS permission
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSystemSettings())
			{
				// Ask for STORAGE permission next
				if (pendingRequestType != -1 && pendingRequestTrack != -1) requestRingtonePermission(pendingRequestType, pendingRequestTrack);
			}
			else
			{
				// Bail; no permission
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		// Ids not listed, including stop when it has no view here, fall through with no action.
		switch (view.getId())
		{
			// Music controls
			case R.id.play:
				// Play hands this playlist to the service and sends its play action for the
				// playlist's current index, or 0 when there is no playlist, with player type 0.
				if (audioService != null)
				{
					// Start playback on current item of this playlist
					audioService.setPlaylist(playlist);		// make sure playlist is there
					audioService.startIndex = 0;
					final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(i);

					// Record analytics event
					analyticsEventName();
					getString(R.string.Audio178002_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio178002");
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					// Pause current playback
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// If the service is not on this playlist, only the local cursor moves and the list
				// is redrawn. Otherwise the service is told to skip; isPlayingPlaylist being true
				// guarantees audioService is non-null there.
				if (!isPlayingPlaylist())
				{
					// Move to previous track in current list
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Send Prev action to current service
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.next:
				if (!isPlayingPlaylist())
				{
					// Move to next track in current list
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Send Next action to current service
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.indicator_shuffle:
				// The toggle reads the saved preference rather than the playlist's field, so it
				// flips whatever was last persisted.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode)
				{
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
				break;
		}
	}

	/**
	 * Starts playing the track clicked in the playlist.
	 * @param item Index of the item clicked in playlist
	 */
	@Override
	public final void onItemClick(int item)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (item < 0) return;
		playTrack(item);

		analyticsEventName();
		getString(R.string.Audio178002_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio178002");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position, as set by menu.add in
		// onCreateItemContextMenu, and the group id picks the action. Breaking out of the switch
		// still reaches return true, so a group whose checks fail is consumed rather than passed
		// to super.
		final int pos = item.getItemId();
		if (pos == -1) return super.onContextItemSelected(item);
		Intent i = null;

		final int menuGroup = item.getGroupId();
		switch (menuGroup)
		{
			// Track info only records the item and opens the progress dialog; onPrepareDialog then
			// starts the actual fetch.
			case 6:
				// Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						pendingTrack = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				return true;
			// Groups 1 to 3 share one flow: with write-settings already granted they go straight
			// to the storage permission; otherwise they ask for write-settings first, and
			// onActivityResult resumes the request.
			case 1:
				// Ringtone
				if (ringtoneAllowed)
				{
					if (canWriteSystemSettings()) requestRingtonePermission(1, pos);
					else requestWriteSettingsPermission(1, pos);
					return true;
				}
				break;
			case 2:
				// Notification sound
				if (notificationAllowed)
				{
					if (canWriteSystemSettings()) requestRingtonePermission(2, pos);
					else requestWriteSettingsPermission(2, pos);
					return true;
				}
				break;
			case 3:
				// Alarm sound
				if (alarmAllowed)
				{
					if (canWriteSystemSettings()) requestRingtonePermission(3, pos);
					else requestWriteSettingsPermission(3, pos);
					return true;
				}
				break;
			case 4:
				// Share
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							// When the description comes back empty, a display name is used
							// instead.
							String sharedText = describeTrack(audioItem);
							if (sharedText.length() == 0)
							{
								sharedText = getString(R.string.listening_to, DisplayNames.getName(this, currentTrackIndex));
							}

							// Start share activity
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, sharedText);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (i != null)
					{
						startActivity(i);
						return true;
					}
				}
				break;
			// Download to the cache, then play. The play command is wrapped in a PendingIntent
			// that the cache service fires once the download completes. Live items and items that
			// cannot be cached are skipped.
			case 11:
			{
				// Download to the cache and play
				if (playlist == null) break;

				AudioItem streamItem = playlist.getItem(pos);
				if (streamItem == null || !streamItem.isCacheable() || streamItem.type.isLive()) break;

				// Each PendingIntent gets a fresh request code, so it is not matched with an
				// earlier one and does not reuse that one's extras.
				final int playRequestCode = RequestCodes.next();
				final String streamTitle = streamItem.title;
				final Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", pos);
				playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				if (playlist != null) playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id);
				playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178002_PlaylistManager.getActionPrefix());
				if (streamTitle != null && !streamTitle.isEmpty()) playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", streamTitle);
				// A nested PendingIntent that reloads this playlist file travels with the play
				// command.
				final Intent loadIntent = Audio178002_PlaylistManager.createLoadIntent(this, "Audio178002_playlist.json");
				playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				final PendingIntent serviceFunc = PendingIntent.getService(this, playRequestCode, playIntent, 0);
				if (serviceFunc == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// A bound cache service is called directly; otherwise the service is started with
				// a DOWNLOAD intent carrying the same chained play command.
				if (audioCacheService != null)
				{
					// Use service to download and play
					audioCacheService.download(streamItem.uri, false, true, serviceFunc);
				}
				else
				{
					// Set up cmd to download file and chain cmd to play
					i = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("pro.holy.bible.king.james.extra.FROM_URI", streamItem.uri);
					i.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
					i.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", serviceFunc);

					// Start download
					startService(i);
				}

				// Record analytics event
				analyticsEventName();
				getString(R.string.Audio178002_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio178002");
				return true;
			}
			// Keep offline downloads without playing, through the bound service or a DOWNLOAD
			// intent with autoplay off.
			case 12:
				// Keep offline
				if (playlist != null)
				{
					AudioItem offlineItem = playlist.getItem(pos);
					if (offlineItem != null && offlineItem.isCacheable() && !offlineItem.type.isLive())
					{
						if (audioCacheService != null)
						{
							// Use service to download
							audioCacheService.downloadFile(offlineItem.uri);
							return true;
						}
						i = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("pro.holy.bible.king.james.extra.FROM_URI", offlineItem.uri);
						i.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);

						// Start download; don't play
						startService(i);
						return true;
					}
				}
				break;
			// Cancelling a download works only through a bound cache service.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					// Send cmd to stop download
					AudioItem cancelItem = playlist.getItem(pos);
					if (cancelItem != null)
					{
						audioCacheService.cancelDownload(cancelItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(pos);
				analyticsEventName();
				getString(R.string.Audio178002_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio178002");
				return true;
			// Pause and stop apply only when the row is the service's current track on this same
			// playlist.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
				{
					// Clear auto-play request first, then send pause cmd
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
				{
					// Clear auto-play request first, then send stop cmd
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
				break;
			// Restart from zero. On the current track it also seeks the player to 0; on any other
			// track it only resets the cached progress. The list is redrawn so the progress shown
			// in the rows updates.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					// Check if this audio is the one playing
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Reset current progress
						audioService.seekTo(0);
						if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(pos), 0);
						handled = true;
					}
					else if (audioCacheService != null)
					{
						// Reset cache progress
						audioCacheService.setItemProgress(playlist.getUri(pos), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached file, through the bound service or a DELETE intent.
			case 19:
				if (playlist != null)
				{
					final AudioItem deleteItem = playlist.getItem(pos);
					if (deleteItem != null)
					{
						if (audioCacheService != null)
						{
							// Use service to delete
							audioCacheService.deleteFile(deleteItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", deleteItem.uri);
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

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Rows get info and share entries, plus ringtone, notification and alarm entries when
		// allowed. Each entry's item id is the row position and its group id is the action read by
		// onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			// A ringtone also needs telephony, since a phone-less device has no incoming calls to
			// ring for.
			if (ringtoneAllowed && isPhoneCapable()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when the view is missing, so it can be saved and shown later.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void applyThemeColors(int toolbarTheme)
	{
		// With -1, colorActive becomes the toolbar theme's primary text colour if that theme
		// attribute exists, or keeps its previous value if it does not.
		if (toolbarTheme == -1)
		{
			// No color given; use the toolbar theme's color if there is one
			final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarTheme = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
				colorActive = toolbarTheme;
			}
		}
		else
		{
			colorActive = toolbarTheme;
		}
		colorInactive = colorActive;

		// Get color for inactive items from toolbar theme if it exists.
		final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			// The inactive colour is the theme's secondary text colour, with colorActive passed in
			// as the fallback.
			colorInactive = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), colorActive);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(colorActive);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(colorActive);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) next.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator then re-tint them by mode.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(colorActive);
	}

	/**
	 * True when the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingPlaylist() { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

	/**
	 * Shows the playlist in the list, restores the saved scroll row, and runs a pending autoplay
	 * when the service is ready.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null) return;

		// Get recycler view to show playlist
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178002));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Scroll to saved offset
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is the row that savePlaylistPosition stored on pause.
			int offset = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(offset);
		}

		// Start playing requested track if asked to
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only if the service is stopped, or paused on another playlist,
				// so it never interrupts playback in progress. The request is dropped either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Returns early when there is nothing to autoplay; autoPlayFirst is already false
				// in that case.
				if (!autoPlayFirst) return;

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Asks the playlist manager to expand this activity's playlist from its resources.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("pro.holy.bible.king.james.Audio178002.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio178002_PlaylistManager.class);
		// The manager is given a playlist carrying only the key, the saved modes and the owner
		// class; the resource ids in the intent tell it what to fill in.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio178002/playlist_513723_552196_178002";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio178002_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178002_track_files);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178002_track_titles);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178002_track_descriptions);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178002_track_types);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178002_playlist.json");
		// The manager writes the expanded list to the JSON file itself, which is why the EXPANDED
		// handler does not save it again.
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void savePlaylistFile()
	{
		final Intent saveIntent = new Intent("pro.holy.bible.king.james.Audio178002.PlaylistManager.action.SAVE", null /* uri */,
			this, Audio178002_PlaylistManager.class);
		saveIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178002_playlist.json");
		// The manager takes the list to save from its static current playlist, so this must be set
		// before the service is started.
		Audio178002_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void savePlaylistPosition()
	{
		if (layoutManager == null) return;

		// Save current scrolling position
		int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (visible == RecyclerView.NO_POSITION) visible = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", visible);
				if (playlist != null)
				{
					// The player state and current track are stored along with the scroll row.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the activity goes
				// further into the background.
				editor.commit();
			}
		}
	}

	/**
	 * Start animation on refresh icon if possible; otherwise, set refreshPending flag
	 *  so that we can start it when the item is instantiated.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Expanding the refresh item's action view is what shows the busy animation.
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else refreshPending = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}

	/**
	 * @param requestType 1 ringtone, 2 notification sound, 3 alarm sound; also used as permission request code
	 */
	private void requestRingtonePermission(int requestType, int track)
	{
		// Stored before any dialog opens, because the storage result arrives later in
		// onRequestPermissionsResult.
		pendingRequestType = requestType;
		pendingRequestTrack = track;

		// Need to ask STORAGE permission now (could have been denied earlier)
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// If the user denied storage before, an explanation dialog asks first. Yes requests
			// the permission; No or cancel drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio178002.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
									break;
								default:
									pendingRequestType = -1;
									pendingRequestTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestType = -1;
							pendingRequestTrack = -1;
						}
					});
				return;
			}
			// The request type doubles as the request code, so onRequestPermissionsResult can map
			// 1, 2 and 3 back to a tone type.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
			return;
		}

		// We already have permission to write to storage
		switch (requestType)
		{
			case 1:
				setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@SuppressLint("NewApi")
	private boolean canWriteSystemSettings()
	{
		// Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int requestType, int track)
	{
		pendingRequestType = requestType;
		pendingRequestTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Start system intent to ask user if we can change ringtone settings
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package Uri opens the system settings page for this app only.
							writeSettingsIntent.setData(Uri.parse("package:pro.holy.bible.king.james"));
							startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
			});
	}

	private boolean isPhoneCapable()
	{
		final TelephonyManager telephony =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE rules
		// telephony out.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds share text wrapped in the listening_to string. For example, title Intro, album Live
	 * and year 1999 with no artist give Intro (Live, 1999). A shareable item adds a space and its
	 * uri, and an item with no title uses its uri alone.
	 */
	private String describeTrack(AudioItem item)
	{
		String result = "";
		if (item == null) return getString(R.string.listening_to, result);

		String trackName = item.title;
		boolean haveName = trackName != null && trackName.length() > 0;
		if (haveName)
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;

			if (haveArtist || haveAlbum || haveYear)
			{
				// Have at least one bit of info
				result = trackName + " (";
				if (haveArtist)
				{
					result = result + artist;
					if (haveAlbum)
					{
						result = result + ", " + album;
					}
					if (haveYear)
					{
						result = result + ", " + year;
					}
				}
				else if (haveAlbum)
				{
					result = result + album;
					if (haveYear)
					{
						result = result + ", " + year;
					}
				}
				else if (haveYear)
				{
					result = result + year;
				}
				result = result + ")";
			}
			else result = trackName;
			if (item.isShareable()) result = result + " " + item.uri;
		}
		else
		{
			String url = item.uri;
			if (url != null && url.length() > 0) result = item.uri;
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * @param ringtoneType 1 ringtone, 2 notification sound, 4 alarm sound
	 */
	private void setRingtoneFromTrack(int track, int ringtoneType)
	{
		// External storage must be mounted; the checks then require a valid index, a non-live
		// item, and telephony when the type is ringtone.
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = (playlist.isValidIndex(track) ? playlist.getItem(track) : null);
			if (item != null)
			{
				if (item.type.isLive())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Start background service to set the track as desired tone type
				final Intent i = new Intent(this, SetRingtoneService.class);
				i.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
				i.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				i.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(i);
			}
			else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int ringtoneStr;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneStr = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneStr = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneStr = R.string.alarm_sound;
				break;
			default:
				// Callers pass only the three RingtoneManager constants, so any other value is
				// treated as a programming error.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(ringtoneStr);
	}

	/**
	 * Shows short toast message. If toast is already showing,
	 *  new text is shown without delay.
	 * @param text Text of new message
	 */
	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if (text == null || text.length() <= 0) return;

		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private static String analyticsEventName()
	{
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Takes a track uri. It is false for null or for the uri of the last live stream whose lookup
	 * failed, which stops the same failing fetch from repeating.
	 */
	private boolean hasNewTrackInfo(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Checks for the cached file at the path the cache service reports for this uri. It is false
	 * when the service is not bound. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	void showTrackInfo(final AudioItem track, final StreamMetadata info)
	{
		// Cleared at once on the calling thread so a cancel or save in between sees no running
		// fetch; the dialog swap is posted to the main thread.
		infoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					setTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// The label depends on whether the uri differs from lastBadHtml, which the
					// stream listener sets just before this call when the lookup returned null.
					Analytics.logEvent("Audio", "Show Track Info", hasNewTrackInfo(track.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void setTrackInfo(AudioItem track, StreamMetadata info)
	{
		String shoutcast;
		// Compared by reference with StreamMetadata.empty(). With metadata, the title becomes the
		// track title, a blank line and the song title, and the stream block lists status,
		// listeners, peak, maximum and bitrate on separate lines.
		if (info != null && info != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + newline + newline + info.getSongTitle() : track.title;
			shoutcast = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = track.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Live streams have no tag data, so artist, album and year are blanked and those dialog
		// sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Hands a newly loaded playlist to the player service, keeping the service's current track.
	 */
	private void syncPlaylistIndex(Playlist newPlaylist)
	{
		// Hands a freshly loaded list to the service while keeping the service's current track. If
		// the service holds a different playlist, it returns without handing anything over.
		if (audioService == null || newPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

				// The service's index is kept only if the new list has the same item there.
				// Otherwise the current item is searched for by item, then by uri. For example, if
				// the service plays item X at index 3 and the reload put X at 4, indexOf returns
				// 4.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1) index = newPlaylist.indexOfUri(current.uri);
					}
					else index = -1;
				}
				// An index that is still -1 or out of range leaves the new list's own current
				// index in place.
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			// The new list takes the service's playback state so the rows show the right status.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

		// Yes and No both go to the same click listener, which tells them apart by button id; back
		// or an outside tap goes to the cancel listener.
		alertBuilder
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, clickListener)
			.setNegativeButton(android.R.string.no, clickListener)
			.setOnCancelListener(cancelListener);

		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch(id)
		{
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflate the dialog layout (xml) and put inside an android dialog
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				// Closing the dialog with the button or by cancelling clears showingTrackInfo, so
				// it is not reopened after a recreation.
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					}
				);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}
				);
				dialog = builder.create();
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				// Shown while the track info is being fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog builds
				// and prepares a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar with its own icon when allowed, and removed
		// otherwise.
		if (rotationAllowed)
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
		else menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists. A refresh that started before
		// the menu existed begins its animation here.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;

		// Release references to service
		audioService = null;

		super.onDestroy();
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img == null) return;

		// Highlight the current setting
		switch (mode)
		{
			case OFF:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				img.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				img.setColorFilter(themeColor);
				img.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
				break;
			default:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		// The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
		// preference, so the next getSavedRepeatMode returns it.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (img == null) return;

		// Highlight the current setting
		int filter;
		// SHUFFLE keeps the current drawable and only changes the tint to the active colour.
		switch (mode)
		{
			case SEQUENTIAL:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				filter = colorInactive;
				break;
			case SHUFFLE:
				filter = colorActive;
				break;
			default:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				filter = colorInactive;
				break;
		}
		img.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		Playlist playlistFromService = null;
		if (playlist != null)
		{
			// Switching to SHUFFLE reorders the local list at once.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		if (audioService != null) playlistFromService = audioService.getPlaylist();
		if (playlistFromService != null)
		{
			playlistFromService.shuffleMode = mode;
			// The service's copy is reshuffled only if hasSameOrder says its order differs from
			// the local list, so a list the two already share in one order is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playlistFromService.hasSameOrder(playlist))) playlistFromService.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Saves the scroll row first, because the expansion replaces the list and
				// refreshTrackList scrolls back to that row.
				savePlaylistPosition();
				expandPlaylist();
				analyticsEventName();
				getString(R.string.Audio178002_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio178002");
				Analytics.logEvent("Audio", "Refresh", null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			case R.id.share:
				String sharedText = "";
				// The now-playing text from the service is used unless it is the no_track
				// placeholder, followed by the uri for shareable items. Without a service track,
				// the local current item is described instead.
				if (audioService != null && audioService.hasTrack())
				{
					// Start with the title the player shows
					String caption = audioService.getNowPlayingText();
					if (caption != null && caption.length() > 0 && !caption.equals(getString(R.string.no_track)))
					{
						sharedText = getString(R.string.listening_to, caption);
					}

					AudioItem audio = audioService.getCurrentItem();
					if (audio != null && audio.isShareable())
					{
						if (sharedText.length() > 0) sharedText += " ";
						sharedText += audio.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Nothing playing yet; use current track in playlist
					sharedText = describeTrack(playlist.getCurrentItem());
				}

				if (sharedText.length() == 0)
				{
					sharedText = getString(R.string.listening_to, DisplayNames.getName(this, currentTrackIndex));
				}

				// Start share activity
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(i);
				break;
			// The shuffle items set the mode but leave handled false, so super also receives the
			// selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private SharedPreferences getPlayerPreferences()
	{
		// A named preferences file, so any activity using this name shares the same shuffle and
		// repeat settings, unlike getPreferences, which is per activity.
		return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		String defaultValue = Playlist.RepeatMode.OFF.name();
		SharedPreferences prefs = getPlayerPreferences();
		// The fallback chain below runs only if prefs is null; an absent key already yields OFF
		// through the default value.
		Playlist.RepeatMode mode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultValue)) : null);

		// If nothing was saved, fall back on the playlist or the player service
		if (mode == null)
		{
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			return Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
		SharedPreferences prefs = getPlayerPreferences();
		// Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default.
		Playlist.ShuffleMode mode = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultValue)) : null);

		// If nothing was saved, fall back on the playlist or the player service
		if (mode == null)
		{
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			return Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Show Pause only while this playlist is the one playing
		boolean isCurrentPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isCurrentPlaylist) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isCurrentPlaylist) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll row and current track whenever the screen leaves the foreground.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				// With no pending item the dialog cannot be filled. It is removed through a post,
				// because removing it during its own prepare call would not take effect cleanly.
				final AudioItem track = pendingTrack;
				if (track == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						});
					}
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
					break;
				}

				// Live streams query stream metadata unless this uri already failed; in that case
				// empty metadata is shown right away.
				if (track.type.isLive())
				{
					if (hasNewTrackInfo(track.uri))
					{
						pendingTrack = track;
						StreamInfoTask.ResultListener shoutcastListener = new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult(StreamMetadata info)
							{
								// Remember the page that gave no info so it isn't fetched again
								if (info == null) lastBadHtml = track.uri;
								showTrackInfo(track, info);
							}
						};
						StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { track.uri });
					}
					else showTrackInfo(track, StreamMetadata.empty());
					break;
				}

				pendingTrack = track;
				// Tag results fill the dialog fields, falling back to the track title when no tag
				// title is found, then swap the progress dialog for the info dialog.
				TrackInfoListener tagListener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackMetadata info)
					{
						String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
						infoTask = null;
						pendingTrack = null;
						trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				};
				if (track.isAsset())
				{
					TrackInfoTask assetTask = new TrackInfoTask(tagListener);
					infoTask = assetTask;
					try
					{
						String url = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset tracks are opened relative to the playlist folder. For example,
						// folder audio and uri a.mp3 open audio/a.mp3, and an empty folder uses
						// the uri as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								}
							});
						}
					}
					break;
				}
				// Other tracks are fetched by uri.
				TrackInfoTask remoteTask = new TrackInfoTask(tagListener);
				infoTask = remoteTask;
				remoteTask.execute(new String[] { track.uri });
				break;
			}

			case TRACK_INFO_DIALOG:
				// Each section below is shown only when its text is non-empty, and its heading and
				// divider are hidden along with it.
				if (!showingTrackInfo || trackInfoView == null) break;
				TextView titleText, artistText, albumText, yearText, shoutcastText, descriptionText;
				View heading, line;
				ScrollView scrollView;

				// Show title
				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				// Show artist (if available)
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// Show album (if available)
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				// Show year (if available)
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// Show stream status if available
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Show description (last, if available)
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							final ScrollView finalScrollView = scrollView;
							// The restore is posted so scrollTo runs after layout; before layout
							// the view has no height to scroll in.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									finalScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle sub-menu - set only radio button for current mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = item != null ? item.getSubMenu() : null;
		if (subMenu != null)
		{
			// Checks the radio item that matches the saved mode each time the menu opens.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				item = subMenu.findItem(R.id.shuffle_mode_off);
				if (item != null) item.setChecked(true);
			}
			else
			{
				item = subMenu.findItem(R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}

		// Repeat sub-menu - set only radio button for current mode
		item = menu.findItem(R.id.repeat_mode);
		subMenu = item != null ? item.getSubMenu() : null;
		if (subMenu != null)
		{
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			int displayId = R.id.repeat_mode_off;
			switch (repeatMode)
			{
				case ONE_TRACK :
					displayId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS :
					displayId = R.id.repeat_mode_all;
					break;
				default:
					break;
			}
			item = subMenu.findItem(displayId);
			if (item != null) item.setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Codes 1 to 3 match the request types used by requestRingtonePermission; any other
			// code goes to super.
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every result, granted or not.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads resume only for expandable playlists.
		if (playlistExpandable) AdManager.resume();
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set just before a configuration-change recreation; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view, so a recreated dialog reopens at
		// the same spot.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		// The refresh animation request is kept so the recreated menu can start it.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Get local copy of network streaming preference
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to service unless already connected or connection is pending
		if (!serviceBound && !bindRequested)
		{
			// Binds with a START intent and player type 0. onServiceConnected then finishes the
			// setup asynchronously.
			bindRequested = true;
			Intent serviceIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache connection starts CacheSyncTask, which onStop cancels again.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Create broadcast receiver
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
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Create broadcast receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create broadcast receiver
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the services connect, so it usually shows the idle state first; the
		// connection callback redraws it later.
		refreshPlaybackUi();
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on every call because onStop clears the cached
		// reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or the
					// placeholder is shown, so messages set elsewhere are not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Show the running position, or 0 on error
					int currentPosition = audioService.getPosition();
					String currentTime;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormat.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					String maxTime = duration != -1 ? TimeFormat.format(duration) : "0:00";
					setTotalTimeText(maxTime);

					// Start timer unless player has stopped
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, UPDATE_UI_INTERVAL);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only drags by the user seek. The seek is sent only while the service
							// still holds this playlist, but the time text follows the thumb
							// either way.
							if (fromUser)
							{
								if (audioService != null)
								{
									// Make sure player is playing playlist (no point otherwise)
									if (isPlayingPlaylist()) audioService.seekTo(progress);
									setCurrentTimeText(TimeFormat.format(progress));
								}
							}
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Player is not playing this playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				startTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Makes the player service play the given track of this playlist.
	 */
	private void playTrack(int item)
	{
		// The local index is moved first so the list marks the chosen row even before the service
		// reacts.
		if (playlist != null) playlist.setCurrentIndex(item);

		// Get adapter list to get selected track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter, so a position the adapter does not hold plays
		// nothing.
		AudioItem audio = adapter != null ? adapter.getItem(item) : null;

		if (audio != null && audioService != null)
		{
			audioService.setPlaylist(playlist);		// make sure playlist is there
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", item);
			startService(i);

			// Clearing the title view makes refreshPlaybackUi take the new now-playing text
			// instead of keeping the old title.
			trackTitleView = null;

			// Make sure BOTH the service AND the UI are correct on restart
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(i, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is written back to its file, unless the manager is saving or
		// expanding it already.
		if (playlistExpandable && !Audio178002_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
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

		trackTitleView = null;
		seekBar = null;
		// Leaves the time visible and the blink timer stopped while the screen is hidden.
		startTimeBlink();
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stops the blinking of the current time and leaves it visible.
	 */
	private void startTimeBlink()
	{
		// Called for the stopped, preparing and playing states and on stop; Paused restarts the
		// timer instead.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(currentTime);
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(totalTime);
	}

	/**
	 * Background pass that brings cache entries in line with the files on disk and with the
	 * player's state, then reports whether anything changed so the list can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio178002 activity;

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			boolean stateUpdated = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Queued downloads are started only on Wi-Fi.
				boolean download = NetworkUtils.isWifiConnected();
				AudioItem currentTrack;
				String url;
				CacheItem cacheTrack;

				// If we're connected to audio service, check playlist for item that matches what
				//  audio service is playing.
				if (activity.audioService != null)
				{
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for the
					// current track, and sameList stays false for every row.
					AudioItem audioServiceTrack = (sameList ? activity.audioService.getCurrentItem() : AudioItem.empty());

					CacheItem.CacheState currentState;
					int count = activity.playlist.size();
					// isCancelled is checked on each item so the cancel from onStop stops the pass
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						currentTrack = activity.playlist.getItem(i);
						if (currentTrack == null) continue;
						url = currentTrack.uri;
						boolean same = currentTrack.isSameAs(audioServiceTrack);

						if (activity.audioCacheService.hasEntry(url))
						{
							cacheTrack = activity.audioCacheService.getItem(url);
							// A downloaded flag is cleared if the file is gone. A DOWNLOADED state
							// without the flag gets the flag if the file exists, or is reset to
							// NONE if it does not.
							if (cacheTrack.downloaded)
							{
								// The downloaded flag is kept only while the file is
								// present; otherwise it is cleared.
								if (!activity.isCachedFilePresent(url))
								{
									activity.audioCacheService.setItemDownloaded(url, false);
									stateUpdated = true;
								}
							}
							else if (cacheTrack.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (activity.isCachedFilePresent(url))
								{
									activity.audioCacheService.setItemDownloaded(url, true);
								}
								else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								stateUpdated = true;
							}
							currentState = cacheTrack.state;

							// Start queued downloads when downloading is allowed
							if (download && currentState == CacheItem.CacheState.QUEUED)
							{
								if (currentTrack.isCacheable() && !currentTrack.type.isLive()) activity.audioCacheService.downloadFile(currentTrack.uri);
							}
							else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
								&& (!sameList || !same))
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								stateUpdated = true;
							}
						}

						// The service's current row gets STREAMING, PLAYING or PAUSED from the
						// live player state.
						if (sameList && same)
						{
							// Push the player's state for the current item to the cache service
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming()) activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								stateUpdated = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								stateUpdated = true;
							}
						}
					}
				}
				else
				{
					// With no player service, only the file checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						currentTrack = activity.playlist.getItem(i);
						if (currentTrack == null) continue;
						url = currentTrack.uri;
						if (activity.audioCacheService.hasEntry(url))
						{
							cacheTrack = activity.audioCacheService.getItem(url);
							if (cacheTrack.downloaded)
							{
								if (!activity.isCachedFilePresent(url))
								{
									activity.audioCacheService.setItemDownloaded(url, false);
									stateUpdated = true;
								}
							}
							else if (cacheTrack.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (activity.isCachedFilePresent(url))
								{
									activity.audioCacheService.setItemDownloaded(url, true);
								}
								else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								stateUpdated = true;
							}
						}
					}
				}
			}

			return new Boolean(stateUpdated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object changed)
		{
			final Boolean stateUpdated = (Boolean) changed;
			// Redraws the list only when the pass changed something and was not cancelled.
			if (!isCancelled() && stateUpdated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another list leaves this screen alone.
			if (!isPlayingPlaylist()) return;

			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

				// Preparing shows the new title with a zero position; Stopped resets the bar;
				// Playing redraws everything and restarts the progress loop; Paused starts the
				// blinking time.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						startTimeBlink();
						// Blanks the title after a stop unless it already shows the placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				String nowPlaying = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. Text that arrives while the player is
				// stopped is blanked, unless the title already shows the placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// Ignore text arriving after the player stopped
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				// Errors replace the title with the service's message.
				if (msg != null) setTrackTitle(msg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			final String action = intent.getAction();
			Playlist loadedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			if ("pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the new list to the service if it is playing this playlist (or none)
				boolean hasSameIndex = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				loadedPlaylist = Audio178002_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list takes the saved shuffle and repeat modes, is synced with the
					// service's current track, and is then shown.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistIndex(playlist);

					refreshTrackList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// The loaded list is written back to its file right away.
					savePlaylistFile();

					if (hasSameIndex)
					{
						audioService.setPlaylist(playlist);		// make sure playlist is there
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					// A paused player sends no further state broadcast, so the blinking of the
					// paused time is restarted here.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else if ("pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file could be loaded, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as for a loaded list, without the save, since the expand request
				// already asked the manager to save.
				boolean hasSameIndex = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				loadedPlaylist = Audio178002_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistIndex(playlist);

					refreshTrackList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (hasSameIndex)
					{
						audioService.setPlaylist(playlist);		// make sure playlist is there
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("pro.holy.bible.king.james.Audio178002.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only an expansion error stops the refresh animation; save and load errors
					// leave the screen unchanged.
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
