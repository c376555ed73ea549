/*
 * Shows one audio playlist as a list with play, pause, previous, next, seek, shuffle and repeat
 * controls, playing through a bound AudioService and downloading through a bound
 * AudioCacheService. The playlist is built from four parallel resource arrays, or, when
 * expandable, loaded and expanded by Audio177956_PlaylistManager, which answers by local
 * broadcast. onCreate builds the views and requests the playlist, onStart binds the services and
 * registers receivers, and onStop saves and undoes both. Shuffle and repeat modes are kept in
 * shared preferences and pushed into both the local and the service playlist.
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

public class Audio177956 extends AndromoActivity implements
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of the activity shares one helper; shouldShowAds asks it whether
	 * ads are enabled for this screen.
	 */
	private static AdHelper interstitialHelper = new AdHelper();
	
	/**
	 * Starts as STREAM but is replaced in onStart with the value from PodcastPreferences each time
	 * the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The list shown by the adapter. It can be swapped for the service's copy on connection, or
	 * for the object published by the playlist manager after a load or expansion.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest progressDialog;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Starts at -1; share text falls back to DisplayNames.getName with this value when no other
	 * text could be built.
	 */
	int trackIndex = -1;
	
	private MenuItem refreshItem;
	/**
	 * Set when the refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found. Saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is open; the dialog buttons and cancel listener
	 * reset it, and onCreate uses it to refuse a cached playlist.
	 */
	boolean showingTrackInfo;
	
	private Toast toast = null;
	/**
	 * Initial value only; applyThemeColors(-1) at the end of onCreate and applyColors replace it
	 * before the controls are tinted.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private int controlsBackgroundColor;
	
	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind again; onStop clears it only when a binding was completed.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Last text passed to setTrackTitle; saved in the instance state and compared with the
	 * no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	
	private AudioCacheService audioCacheService;
	/**
	 * Tracks the cache service binding so onStart binds once and onStop unbinds only what was
	 * bound.
	 */
	private boolean cacheBound;
	
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the action bar; when false it is removed from the
	 * options menu.
	 */
	private boolean shareInMenu = true;

	@Override
	protected final boolean shouldShowAds()
	{
		// Delegates to the static helper with this screen's placement name.
		return interstitialHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio177956_activity_title);
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected final void applyColors(int contentBackgroundColor, int accentColor)
	{
		// -1 means no content background colour was given, so the controls container keeps its own
		// background; the accent value is passed on to applyThemeColors, which treats -1 the same
		// way.
		if (contentBackgroundColor != -1)
		{
			controlsBackgroundColor = contentBackgroundColor;
			LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
			if (container != null)
			{
				container.setBackgroundColor(controlsBackgroundColor);
			}
		}
		
		applyThemeColors(accentColor);
	}
	
	@Override
	public final void loadAds()
	{
		super.loadAds();
		findViewById(R.id.contentAdLayout);
		// Loads the content ads here as well as in onCreate.
		AdManager.load();
	}
	
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		
		// Local broadcasts reach only receivers inside this process; all three receivers
		// registered in onStart use this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio177956_activity_title);

		// The controls are inflated from a stub; when the stub is absent the lookups below simply
		// find the views already in the layout, or nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID); // ViewStub.NO_ID
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Attach buttons to click handlers
		if (playButton == null)
		{
			// Looked up lazily so that the same fields can be reused later by
			// updatePlayPauseButtons without another search.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		// Previous and next share the activity's onClick; a missing button is skipped instead of
		// failing.
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		// Indicator buttons
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		// Setup recycler view with layout manager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so adapter changes do not force it to be
		// measured again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Restore state
		boolean didRestoreServiceState = false;
		// Restores the track info and title state saved by onSaveInstanceState.
		// didRestoreServiceState becomes true when the info dialog was open or a track info fetch
		// was in progress.
		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			didRestoreServiceState = showingTrackInfo;
			// lastBadHtml is what isNewBadHtml compares stream URIs against, so it must survive
			// recreation.
			lastBadHtml = savedState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				didRestoreServiceState = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			// Puts the restored title back into the view before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent startingIntent = getIntent();
		// Read only on a fresh start; after recreation savedState is non-null, so a rotation does
		// not replay the requested track.
		if (startingIntent != null && savedState == null)
		{
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}
		
		// pendingAutoPlay begins false; onServiceConnected and refreshPlaylistAdapter start track
		// 0 only while it is true.
		pendingAutoPlay = false;
		
		// When the manager is already loading, for example after recreation, no second load is
		// started; otherwise the playlist is either requested from the manager or built here.
		if (!Audio177956_PlaylistManager.isLoading(this))
		{
			// Check if this audio list uses shoutcasts because it determines if we show the refresh
			// action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio177956_track_types, R.array.Audio177956_track_files);
			// An expandable playlist needs the manager, so the refresh action is shown and a LOAD
			// request is sent; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// 24 × 60 × 60 × 1000 = 86,400,000 ms. A maximum age of 0 makes the manager treat
				// any saved copy as too old.
				long maxAge = 86400000; // 24 hours
				if (showingTrackInfo || didRestoreServiceState)
				{
					// Do not reuse a cached playlist while getting or showing track info.
					maxAge = 0;
				}

				// The LOAD request names the saved JSON file; a NOT_LOADED reply leads
				// PlaylistManagerReceiver to call expandPlaylist.
				Intent intent = new Intent("pro.holy.bible.king.james.Audio177956.PlaylistManager.action.LOAD", null, this, Audio177956_PlaylistManager.class);
				intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177956_playlist.json");
				intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else
			{
				// Not expandable, so just create the list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Built synchronously from the files, titles, descriptions and types arrays, with
				// the modes read from preferences so the list starts in the user's last shuffle
				// and repeat state.
				expander.key = "Audio177956/playlist_513723_552196_177956";
				expander = expander.fromResources(this, R.array.Audio177956_track_files,
									R.array.Audio177956_track_titles,
									R.array.Audio177956_track_descriptions,
									R.array.Audio177956_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; on recreation they came from the
			// bundle. An expansion already running gets its animation back.
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio177956_track_types, R.array.Audio177956_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio177956_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}		
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		findViewById(R.id.contentAdLayout);
		AdManager.load();
		
		// Check display orientation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null)
		{
			// Stored rotation of the default display.
			displayRotation = disp.getRotation();
		}
		
		// -1 asks applyThemeColors to take the accent from the toolbar theme's primary text
		// colour.
		applyThemeColors(-1);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Re-read on every start so preference changes made elsewhere take effect.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Start the service when binding so it is not terminated after being unbound.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("pro.holy.bible.king.james.audio.action.START", (Uri)null, this, AudioService.class);
			startIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			// The intent carries the START action and player type 0 together with
			// BIND_AUTO_CREATE; the result arrives in audioConnection.onServiceConnected.
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service; the cache sync task starts once it is bound.
		if (!cacheBound)
		{
			// The cache connection switches and merges the cache files and then starts
			// CacheSyncTask.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Setup to receive broadcasts from the audio service.
		if (audioServiceReceiver == null)
		{
			// All five audio service actions go to one receiver; each receiver field is null until
			// registered here and set back to null in onStop, which keeps registration one-to-one
			// with unregistration.
			IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null)
		{								
			IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177956.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// audioService is cleared only in onDestroy, so after a restart the controls can show the
		// earlier service's state before rebinding completes.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		// onStop undoes onStart in roughly reverse order: save, cancel background work, unbind,
		// unregister, then drop cached views.
		super.onStop();
		
		// Save an expandable playlist unless it is already being saved.
		if (playlistExpandable && !Audio177956_PlaylistManager.isSaving(this))
		{
			// Skipped while a save is still running, so two SAVE requests for the same file do not
			// overlap.
			savePlaylist();
		}
		
		// cancel(true) makes the task's loop stop at its next isCancelled check and keeps
		// onPostExecute from touching the list.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// bindRequested is cleared together with serviceBound so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Unbind from the cache service.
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

		// These views are looked up again by setTrackTitle and refreshPlaybackUi after the next
		// start.
		titleView = null;
		seekBar = null;
		
		// stopBlinking leaves the current time visible; stopRefreshAnimation also clears
		// progressWhenReady.
		stopBlinking();
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled here rather than in onStop, so a fetch can finish while the
		// activity is stopped but not destroyed.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    // shareInMenu pins the share item as an action with its icon; otherwise the item is
	    // removed from the inflated menu.
	    if (shareInMenu)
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
	    {
	    	menu.removeItem(R.id.share);
	    }
	    
	    // The refresh item exists only for expandable playlists. A refresh animation asked for
	    // before the menu existed is started now that the item can be found.
	    if (needRefreshAction)
	    {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (progressWhenReady)
	    	{
	    		startRefreshAnimation();
	    	}
	    }
	    else
	    {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    // The base class finishes the menu and supplies the return value.
	    return super.createOptionsMenu(inflater, menu);
	}
	
	// onPrepareOptionsMenu is called before the menu is shown.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The checked radio items mirror the stored modes each time the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				int itemToCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem subItem = sub.findItem(itemToCheck);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Stays on the "off" item if the mode matches no case.
				int itemToCheck = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						itemToCheck = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemToCheck = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemToCheck = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem subItem = sub.findItem(itemToCheck);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
	    
	    switch (item.getItemId())
	    {
	    	// This item shows a toast and does nothing else.
	    	case R.id.goto_current_track:
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		handled = true;
	    		break;
	    		
	    	case R.id.share:
	    	{
	    		// Share text comes from the service when it has a track, otherwise from the
	    		// playlist's current item, otherwise from the DisplayNames fallback; it is sent as
	    		// plain text through ACTION_SEND.
	    		handled = true;
				
				String text = "";
				// From the service: the formatted "listening to" text for the now playing title,
				// unless that title is empty or the no_track text, followed by a space and the URI
				// when the item is shareable.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}
					
					// Add URL, if shareable.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					// The audio service may not have started playing anything yet, or it
					// may have been stopped. Try to get the audio item from the playlist.
					if (playlist.getCurrentIndex() != -1)
					{
						// Only reached when the playlist has a current index, so getCurrentItem
						// has something to return.
						AudioItem currentItem = playlist.getCurrentItem();
						text = buildNowPlayingText(currentItem);
					}
				}
				
				// Empty text means neither the service nor the playlist gave anything usable.
				if (text.length() == 0)
				{
					String trackName = DisplayNames.getName(Audio177956.this, trackIndex);
					text = getString(R.string.listening_to, trackName);
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				
	    		break;
	    	}
	    	
	    	case R.id.stop:
			{
				if (audioService != null)
				{
					// The stop action name comes from the service itself, so the intent targets
					// whatever service class is bound.
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio177956.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			}
				
			case R.id.refresh:
			{
				// The list position is saved first so refreshPlaylistAdapter can scroll back to it
				// once the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				
				String eventName = buildEventName();
				String label = getString(R.string.Audio177956_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio177956");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_on:
				// Leaving handled false lets the default processing update the checked items.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Returning false from this method sends the item to the base class, which updates
				// the checked state.
				handled = false;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			
			case R.id.repeat_mode_all:
				// The repeat items count as handled only with a playlist loaded; without one they
				// go to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			
			default:
				break;
	    }
	    
	    // Anything not handled here is offered to the base class; its false result is passed on.
	    if (!handled)
	    {
	    	if (!super.onOptionsItemSelected(item))
	    	{
	    		return false;
	    	}
	    }
	    
	    return true;
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Receives the playlist manager's replies to LOAD, EXPAND and SAVE requests and installs the
	 * delivered playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("pro.holy.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced: false with no service; true when
				// the service has no playlist or holds the same playlist as the old local one;
				// false when it holds a different one.
				boolean serviceUsesPlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist travels through the manager's static holder; modes read from
				// preferences override the ones stored with it.
				Playlist loadedPlaylist = Audio177956_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Keeps the service on its current track within the new list, then redraws
					// rows and indicators.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// Written back at once so the saved copy carries the current modes.
					savePlaylist();
					// Only when the service was already using this playlist, or had none, does it
					// receive the new object.
					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// A paused session on this playlist keeps its blinking time after the reload.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("pro.holy.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy, so the playlist is rebuilt from the sources.
				expandPlaylist();
			}
			else if ("pro.holy.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a load, without a save: the EXPAND request asked the
				// manager to save after expanding.
				boolean serviceUsesPlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio177956_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (serviceUsesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stops the animation even when no playlist was delivered.
				stopRefreshAnimation();
			}
			else if (!"pro.holy.bible.king.james.Audio177956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "pro.holy.bible.king.james.Audio177956.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This branch runs exactly when the action is ERROR; PLAYLIST_SAVED gets no
				// handling. The status extra must name a PlaylistStatus constant, since valueOf
				// throws for an unknown name.
				String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only an expansion failure has visible state to undo, the refresh animation.
					switch (PlaylistStatus.valueOf(status))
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Turns AudioService broadcasts into seek bar, time, title and play/pause changes, and ignores
	 * them unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Only process the broadcast intent if the playlist on which it is reporting playback
			// is the current playlist.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			
			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				int playerType = intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; a missing or unknown
				// name makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
				switch (playbackState)
				{
					// A new track is being prepared: take its title, show Pause, stop blinking and
					// reset progress to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					// refreshPlaybackUi reloads duration and position and restarts the
					// once-a-second progress polling.
					case Playing:
						refreshPlaybackUi();
						
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// Paused shows Play and blinks the current time through blinkTimer.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
						
					// The seek bar is looked up again because onStop clears the field. The title
					// is blanked unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						stopBlinking();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
						
					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows show which item is playing, so they are redrawn after any state change.
				if (adapter != null)
				{
					// Playlist rows show which item is playing.
					adapter.notifyDataSetChanged();
				}
			}
			else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which
					// refreshPlaybackUi sets from the service duration.
					int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					
					// Update current time UI.
					String timeText = TimeFormat.format(seekPosition);
					setCurrentTimeText(timeText);
				}
			}
			else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// This local hides the field of the same name, hence the Audio177956.this
				// qualifier below. Empty text becomes no_track; while stopped, text is blanked
				// when the shown title is not no_track.
				String statusText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
				if (statusText == null ||
						statusText.length() == 0)
				{
					statusText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (Audio177956.this.statusText != null && !Audio177956.this.statusText.equals(getString(R.string.no_track)))
						{
							statusText = "";
						}
					}
				}
				
				setTrackTitle(statusText);
			}
			else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
			{
				// Show the error message in the title view.
				String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				// An error message replaces the title; a null message leaves the title unchanged.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// The interstitial is shown on a restart only when the playlist is expandable.
		if (playlistExpandable)
		{
			AdManager.showInterstitial();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id chooses the action and the item id carries the row position, which
		// onContextItemSelected reads back. Positions outside the playlist get no menu.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// isNonCellular is true when there is no TelephonyManager or the phone type is not
			// PHONE_TYPE_NONE.
			if (ringtoneEnabled && isNonCellular())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int position = item.getItemId(); // Was set when the context menu was created
		// -1 is not a row position, so such items go to the base class.
		if (position != -1)
		{
			// Groups 14 and 15 play, 11 downloads then plays, 12 downloads, 13 cancels a download,
			// 19 deletes the file, 16 pauses, 17 stops, 18 resets progress, 6 shows track info, 1
			// to 3 set sounds, 4 shares.
			switch (item.getGroupId())
			{
				// Plays the row's track through playTrackAt and logs a Play event.
				case 14:
				case 15:
				{
					playTrackAt(position);
					
					String eventName = buildEventName();
					String label = getString(R.string.Audio177956_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio177956");
					return true;
				}
					
				// Only cacheable, non-live items are downloaded; the PLAY request is wrapped in a
				// PendingIntent that the cache service fires after the download completes.
				case 11:
				{
					// Download, then play the item when the download completes.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
						{
							// A fresh request code per PendingIntent; PendingIntent matching
							// ignores extras, so two PLAY intents for different tracks would
							// otherwise resolve to the same PendingIntent.
							int requestCode = RequestCodes.next();
							
							Playlist list = playlist;
							String trackTitle = audioItem.title;

							// The PLAY request names the track index, player type 0, playlist id,
							// the manager's action prefix and, when present, the title.
							Intent playTrackIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", (Uri)null, this, AudioService.class);
							playTrackIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
							playTrackIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
							
							// The audio service needs the playlist ID, the PlaylistManager's action
							// prefix and an intent to load the playlist.
							if (list != null)
							{
								playTrackIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", list.id);
							}
							playTrackIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177956_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								playTrackIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", trackTitle);
							}
							// A separate PendingIntent to the manager's LOAD request is attached
							// to the PLAY request.
							Intent playlistLoadIntent = Audio177956_PlaylistManager.createLoadIntent(this, "Audio177956_playlist.json");
							PendingIntent playlistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
							playTrackIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
							
							PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
							if (playTrackPendingIntent != null)
							{
								// With the cache service bound the download is asked for directly;
								// otherwise a DOWNLOAD request with the same URI and autoplay
								// PendingIntent starts it.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, playTrackPendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
									downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
									startService(downloadIntent);
								}
							}
							else
							{
								Toast.makeText(Audio177956.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							
							String eventName = buildEventName();
							String label = getString(R.string.Audio177956_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio177956");
						}
					}
					
					return true;
				}
				
				// Download without playback: the same checks as group 11, and the AUTOPLAY extra
				// is false when the request goes by intent.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri);
								return true;
							}
							else
							{
								Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
					}
					return true;
				}
				
				// Cancelling needs the bound cache service; without it nothing happens, but the
				// selection is still consumed.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;
				}
				
				// Deletes the cached file for the row's URI, by direct call when bound or by a
				// DELETE request otherwise.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(audioItem.uri);
								return true;
							}
							else
							{
								Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", (Uri)null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
					}
					return true;
				}
				
				// Pausing applies only when the service plays this playlist and the position is
				// valid; auto play is turned off before the pause request.
				case 16:
				{
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					
					return true;
				}
				
				// Same checks as pause, then a stop request.
				case 17:
				{
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					
					return true;
				}
				
				case 18:
				{
					// Reset the playback position of the item.
					if (audioService != null && playlist != null)
					{
						// When the service plays this playlist, it seeks to 0 and the cache
						// progress is cleared; otherwise only the cache progress is cleared. Rows
						// redraw only if something changed.
						boolean needNotifyDataSetChanged = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							needNotifyDataSetChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
							needNotifyDataSetChanged = true;
						}
						
						if (needNotifyDataSetChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					return true;
				}
				
				// The item is stored in trackInfoItem and the progress dialog shown;
				// onPrepareDialog case 3 starts the fetch for it.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							boolean isLiveAudioStream = audioItem.type.isLive();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					return true;
					
				// Groups 1, 2 and 3 are ringtone, notification and alarm. Without WRITE_SETTINGS
				// access the user is first sent to the settings screen, and onActivityResult
				// resumes the request.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setAsRingtoneWithPermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					return true;
					
				case 2:
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							setAsRingtoneWithPermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					return true;
					
				case 3:
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							setAsRingtoneWithPermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					return true;
					
				// Shares the row's text from buildNowPlayingText; a missing item or playlist shows
				// a toast and sends nothing.
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0)
								{
									String trackName = DisplayNames.getName(Audio177956.this, trackIndex);
									text = getString(R.string.listening_to, trackName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else
							{
								// Unable to get data for the specified item.
			    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// Playlist not available.
		    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					return true;
					
				// These groups are consumed without an action.
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
					return true;
					
				// Unknown groups, and positions of -1 after the switch, go to the base class.
				default:
					return super.onContextItemSelected(item);
			}
		}

		// The item was not one we know about
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewID = view.getId();
			// Play hands the local playlist to the service and asks it to play the playlist's
			// current index, or 0 when there is no playlist.
			if (viewID == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// This local hides the trackIndex field.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = buildEventName();
					String label = getString(R.string.Audio177956_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio177956");
				}
			}
			else if (viewID == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewID == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewID == R.id.prev)
			{
				// Previous is sent to the service when it plays this playlist; otherwise only the
				// local index moves and the rows redraw, with no playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					// Moving the index locally means a later Play starts from the newly selected
					// track.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					// No playlist available.
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					// No playlist available.
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				boolean shuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? true : false;
				if (shuffle)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewID == R.id.indicator_repeat)
			{
				// Cycle from OFF to ONE_TRACK to ALL_TRACKS and back.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Preferences win; the playlist, the service and SEQUENTIAL are used only when no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Attempt to load the play mode from preferences.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The stored name must match a ShuffleMode constant, since valueOf throws otherwise;
			// with nothing stored the default SEQUENTIAL name is used.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}	
		}
		
		return mode;
	}
	
	/**
	 * Same lookup as getShuffleMode, under REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Attempt to load the play mode from preferences.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}	
		}
		
		return mode;
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt)
	{
		if (playlist != null)
		{
			// Setting SHUFFLE reorders the local playlist at once; going back to SEQUENTIAL
			// changes only the flag here.
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		// The service's playlist is updated too, so the next track it picks follows the new mode.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Do not shuffle the service playlist again when it matches the one just shuffled.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}
		
		if (prompt != null && prompt.length() > 0)
		{
			showToast(prompt);
		}
	}
	
	/**
	 * The service is updated through its setter and the local playlist through its field, then the
	 * indicator and the stored value follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (prompt != null && prompt.length() > 0)
		{
			showToast(prompt);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the tint colour and SHUFFLE in the accent colour; other
	 * values get the tint colour and return early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int tintColor = this.tintColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = this.tintColor;
					break;
				case SHUFFLE:
					tintColor = this.accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in the tint colour, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the repeat icon, both in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int tintColor = this.tintColor;
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = this.tintColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = this.accentColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintColor = this.accentColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Reads both modes from storage and redraws both indicators.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * -1 takes the accent from the toolbar theme's primary text colour; if that theme attribute
	 * resolves to 0, accentColor keeps its earlier value.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		
		// The tint used for the mode indicators is the toolbar theme's secondary text colour
		// derived from the accent, or the accent itself without that theme.
		tintColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		
		// Playback buttons and time texts take the accent colour; the shuffle and repeat
		// indicators take the tint until updateModeIndicators recolours them by mode.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(accentColor);
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named file; list position and player state use
		// getPreferences instead.
		return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Written from the default display's rotation in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * The track index from the starting intent, or -1. Whichever of onServiceConnected and
	 * refreshPlaylistAdapter first runs with both playlist and service consumes it and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; saved only while that dialog is open, and reset to 0
	 * when fresh info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched or requested; saved as a parcelable so a fetch in progress
	 * can be recognised after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch; cancelled by onDestroy or by cancelling the progress dialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The stream URI that isNewBadHtml compares against; volatile makes writes visible across
	 * threads.
	 */
	volatile String lastBadHtml;
	private boolean pendingAutoPlay;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean activityRetained;
	/**
	 * Set when the audio service connects and cleared only in onDestroy.
	 */
	private AudioService audioService;
	
	// Ringtone request waiting for a permission.
	private int pendingType = -1;
	/**
	 * Together with pendingType, holds the row position of a sound request waiting for a
	 * permission result; -1 means nothing is pending.
	 */
	private int pendingIndex = -1;
	/**
	 * Set when the cache service connects; cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder holds a reference to the service; the null checks below cover a reference
			// that is no longer set.
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceRef.get();
			
			// Marked bound before the UI refresh so isPlayingCurrentPlaylist and the controls see
			// the service at once.
			serviceBound = true;
			
			refreshPlaybackUi();
			
			// A paused session on this playlist resumes blinking after reconnecting.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds the same, non-empty playlist, its copy replaces the local
				// one so both share one object; if it holds none or an empty one, it takes the
				// local list; a different non-empty playlist is left in place.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Use the service's copy of the same playlist.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// A requested track wins over pendingAutoPlay; both are cleared once used so the
				// request is not repeated.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// audioService keeps its reference; only the bound flag changes.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The file switch and merge run before the sync task starts, so the task reads entries
			// after both.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio177956_cache.dat");
			// The task reads the activity's fields from its background thread, so its activity
			// field is set before execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio177956.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The cache service reference itself is kept.
			progressDialog = null;
		}
	};
	
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each run toggles the current time's visibility, starting with invisible since blinkState
	 * begins false; stopBlinking makes it visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
	    @Override
	    public final void run()
	    {
	    	if (currentTimeView != null)
	    	{
		    	if (blinkState)
	    		{
		    		currentTimeView.setVisibility(View.VISIBLE);
	    		}
	    		else
	    		{
	    			currentTimeView.setVisibility(View.INVISIBLE);
	    		}
		    	
		    	blinkState = !blinkState;
	    	}
	    }
	});
	
	/**
	 * Alternates on each blink run; read only by the timer's runnable.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run there; the
	 * dialog calls below are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position every 1000 ms while it plays and reschedules itself on the seek
	 * bar; it stops when playback stops or the seek bar is gone.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// A position of -1 shows 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						String timeText = TimeFormat.format(seekPosition);
						setCurrentTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details follow the title in parentheses, comma-separated: title T with artist A,
				// album B, year Y gives "T (A, B, Y)"; only album B and year Y give "T (B, Y)";
				// only year Y gives "T (Y)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					// A shareable item then gets a space and its URI appended.
					title = details + ")";
				}
				
				// Add URL, if shareable.
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				// Without a title the URI is used when present; otherwise the text stays empty.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// The result is the listening_to format applied to the text, even when the item was null
		// and the text is empty.
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * One listener handles both buttons and tells them apart by the button id; cancelling uses the
	 * separate listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private void setTrackTitle(String title)
	{
		// Stored before the view lookup, so the text survives for onSaveInstanceState even when
		// the view is not there.
		statusText = title;
		
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	/**
	 * The intent names only the file; the playlist itself is published through the manager's
	 * static holder before the SAVE request starts.
	 */
	protected void savePlaylist()
	{
		Intent intent = new Intent("pro.holy.bible.king.james.Audio177956.PlaylistManager.action.SAVE", null, this, Audio177956_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177956_playlist.json");
		
		Audio177956_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
	
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			// Starts the timer; stopBlinking needs currentTimeView, which setCurrentTimeText looks
			// up.
			blinkTimer.start();
		}
	}
	
	/**
	 * Both the timer and the view must exist; after stopping, the time is left visible instead of
	 * possibly hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshItem != null)
		{
			// Expanding the refresh item's action view starts the animation; stopRefreshAnimation
			// collapses it.
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
		{
			// Start once the refresh item exists.
			pending = true;
		}
		progressWhenReady = pending;
	}
	
	/**
	 * Clearing the flag stops a pending start from running later in onCreateOptionsMenu.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a new message replaces the shown one rather than queueing
			// behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Looks the view up lazily and ignores the call when the layout has no such view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	private static String buildEventName()
	{
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Needs the bound cache service and a non-empty name; the path comes from the service and is
	 * checked on disk.
	 */
	private boolean cacheFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}
	
	// Hands a newly loaded playlist to the audio service, keeping its current track.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service playlist the new list is handed over directly. A service playing a
		// different playlist is left alone.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service still plays the old local list, its index is not touched; only
				// the player state is copied.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The service's index is kept when the new list has the service's current item
					// at that index. Otherwise the item is searched by identity, then by URI: item
					// X at index 3 now at 5 gives index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets the new list report the same playback state as the
				// service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setAsRingtoneWithPermission(int ringtoneType, int position)
	{
		// Stored first so the dialog buttons and onRequestPermissionsResult know which request to
		// finish.
		pendingType = ringtoneType;
		pendingIndex = position;
		
		// Setting a sound needs external storage write access; the permission request code is the
		// sound type, 1 to 3, which onRequestPermissionsResult maps back.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Permission has not been granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first, then request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingType as the request code, matching the code used
								// without a rationale.
								ActivityCompat.requestPermissions(Audio177956.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, just request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			// Permission has already been granted.
			switch (ringtoneType)
			{
				// Group ids map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			
			// The request is finished, so nothing stays pending.
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Needs mounted external storage, a loaded playlist and a valid row; a toast explains each
	 * failure. SetRingtoneService does the work and reports through RINGTONE_SET or ERROR
	 * broadcasts.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
    	// Verify presence of external storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
	    	if (playlist != null)
	    	{
		    	if (playlist.isValidIndex(position))
		    	{
		    		item = playlist.getItem(position);
		    	}
		    	
		    	if (item != null)
	    		{
		    		// Live streams have no file to use; the toast names the sound type through
		    		// getRingtoneTypeName.
		    		if (item.type.isLive())
		    		{
		    			// A live stream cannot be used.
		    			String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
		    			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		    			return;
		    		}
		    		else if (!isNonCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		    		{
		    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    			return;
		    		}
		    		
		    		// The service gets the item, the playlist folder and the RingtoneManager type.
		    		Intent intent = new Intent(this, SetRingtoneService.class);
		    		intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
		    		intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    		intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		    		startService(intent);
	    		}
		    	else
		    	{
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
	    	}
	    	else
	    	{
	    		// Playlist has not been loaded.
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		}
		else
		{
			// External storage is unavailable.
			String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 the settings permission needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * Stores the request, asks for confirmation, and on Yes opens the system write-settings screen
	 * for this package with request code 50; No or cancel drop the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		pendingType = ringtoneType;
		pendingIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent writePermIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writePermIntent.setData(Uri.parse("package:pro.holy.bible.king.james"));
						startActivityForResult(writePermIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}
	
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resourceID = 0;
		switch (ringtoneType)
		{
			// Maps a RingtoneManager type to its display name; any other value throws
			// IllegalArgumentException.
			case RingtoneManager.TYPE_RINGTONE:
				resourceID = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceID = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				resourceID = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resourceID);
	}
	
	/**
	 * Publishes an empty expander-built playlist with the current modes, then asks the manager to
	 * expand it from the resource arrays and save the result; PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status ends the animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("pro.holy.bible.king.james.Audio177956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177956_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.key = "Audio177956/playlist_513723_552196_177956";
    	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
    	expander.ownerClassName = getClass().getName();
    	Audio177956_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177956_track_files);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177956_track_titles);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177956_track_descriptions);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177956_track_types);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177956_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter once, with this activity as click and context-menu listener, and
	 * afterwards only swaps its playlist.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177956));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls to the first fully visible row saved by saveListPosition, or row 0 when none
			// was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Start a requested auto play when the service is preparing, or is paused on another playlist.
		if (playlist != null && audioService != null)
		{
			// A requested track plays only when the service is stopped or paused on another
			// playlist, so a playing session is not interrupted; the request is dropped either
			// way.
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending auto play this returns before clearing the flag.
				if (!pendingAutoPlay)
				{
					return;
				}
				
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}
			}
			
			pendingAutoPlay = false;
		}
	}
	
	private boolean isNonCellular()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when no TelephonyManager is available or the phone type is anything but
		// PHONE_TYPE_NONE.
		boolean desireHighQuality =
				(telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
		return desireHighQuality;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Save the list top position.
		saveListPosition();
		
		// Cleared on pause; set again only when the activity is retained for a configuration
		// change.
		activityRetained = false;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that
			// is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
			// Write list position, player state and current track.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Along with the list position, the playlist's player state name and current
					// index are written when a playlist exists.
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so refreshPlaylistAdapter reads the new
					// position right after a refresh.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Every key written here is read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is written only while the info dialog is open; otherwise onCreate
		// reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from setAsRingtoneWithPermission; an empty result array means the
		// request was cancelled and nothing is set.
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared whatever the outcome, including codes handled by the base
		// class.
		pendingType = -1;
		pendingIndex = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen.
		if (requestCode == 50)
		{
			// Code 50 is the write-settings screen; with access now granted, the stored request
			// restarts and goes on to the storage permission check.
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					setAsRingtoneWithPermission(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks the activity as retained before the base class supplies the object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}
	
	/**
	 * Id 2 is the track info dialog, id 3 the progress dialog shown while info is fetched; other
	 * ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{	
			case 2:
				// Track info dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
				
			case 3:
			{
				// Progress dialog while getting track info.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
				// builds a new one and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						if (trackInfoTask != null)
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
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{	
			case 2:
				// Fills the dialog from the trackInfo fields; each section with an empty value is
				// hidden together with its heading and divider.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title shows the track_has_no_title text.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							
							// Restore the scroll position, e.g. after an orientation change.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, restoring the offset
								// saved before recreation.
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
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
				
			case 3:
				// A missing item means there is nothing to fetch, so the dialog is removed and an
				// error event logged.
				if (trackInfoItem != null)
				{
					final AudioItem item = trackInfoItem;
					if (item.type.isLive())
					{
						// A live stream whose URI differs from lastBadHtml has its metadata
						// fetched; a URI equal to lastBadHtml shows empty metadata at once.
						if (isNewBadHtml(item.uri))
						{
							trackInfoItem = item;
							StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
							{
								@Override
								public void onResult(StreamMetadata metadata)
								{
									// Now show the track information dialog.
									loadTrackInfo(item, metadata);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
						else
						{
							// Use the empty metadata.
							loadTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						// Files and non-asset URIs go through TrackInfoTask; its listener hands
						// the metadata to Audio177956TrackInfoListener.
						trackInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackMetadata metadata)
							{
								// Now show the track information dialog.
								new Audio177956TrackInfoListener(Audio177956.this, item).onTrackInfo(metadata);
							}
						};
						
						if (item.isAsset())
						{
							TrackInfoTask assetTask = new TrackInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								// A non-empty folder is prefixed: folder "audio" and URI "t1.mp3"
								// open the asset "audio/t1.mp3".
								String audioUrl = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									audioUrl = folder + "/" + audioUrl;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioUrl) });
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// the dialog removed.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								
								if (handler != null)
								{
									// Posted rather than called directly, since this runs while
									// dialog 3 is being prepared.
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							TrackInfoTask streamTask = new TrackInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
					}
					// Logged as an error event when no item was stored.
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * True when the URI is non-null and differs from lastBadHtml; null gives false.
	 */
	private boolean isNewBadHtml(String statsUrl)
	{
		if (statsUrl != null)
		{
			if (!statsUrl.equals(lastBadHtml))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcastInfo;
		// Metadata is compared by reference to StreamMetadata.empty(); with real metadata a
		// non-empty song title follows the item title after a blank line.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle()
					: item.title;
			// Five lines: online or offline by whether status is non-zero, then current and unique
			// listeners, peak, maximum and bitrate.
			shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Streams carry no artist, album or year, so those sections are hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
	 * fills the info fields and opens the info dialog at scroll 0.
	 */
	void loadTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	protected boolean isPlayingCurrentPlaylist()
	{
		// True only with a bound service whose playlist is the same playlist as the local one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	protected void refreshPlaybackUi()
	{
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null)
	    {
	    	// With the service on this playlist the seek bar is enabled and synced; otherwise the
	    	// controls are reset to 0:00 and no_track.
	    	if (audioService != null && isPlayingCurrentPlaylist())
			{
	    		seekBar.setEnabled(true);
	    		
	    		// Without a track only the progress resets; the listener and buttons are still set
	    		// below.
	    		if (audioService.hasTrack())
	    		{
	    			// Update range and progress.
		    		seekBar.setMax(audioService.getDuration());
		    		
		    		// The service's title replaces the shown one only when no title, or the
		    		// no_track text, is shown.
		    		if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
		    		{
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}
		    		
		    		// Update current seek position.
		    		int seekPosition = audioService.getPosition();
		    		String timeText = "0:00";
		    		// A position of -1 shows 0 and 0:00; a duration of -1 shows a total of 0:00.
		    		if (seekPosition != -1)
					{
		    			seekBar.setProgress(seekPosition);
		    			timeText = TimeFormat.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
					
					int duration = audioService.getDuration();
					timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
					setTotalTimeText(timeText);
					
					// Start updating the progress at 1 second intervals.
					if (audioService.isPlaying())
					{
						// Starts the polling that progressRunnable keeps rescheduling while
						// playback continues.
						seekBar.postDelayed(progressRunnable, 1000);
					}
	    		}
	    		else
	    		{
		    		seekBar.setProgress(0);
	    		}
		    	
		    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		    	{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// User drags seek the service only when it plays this playlist, but the
						// time text follows the thumb either way.
						if (fromUser && audioService != null)
						{
							// Seek only when the current playlist is playing.
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							
							// Always update the current time text.
							String text = TimeFormat.format(progress);
							setCurrentTimeText(text);
						}
					}
		
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}
		
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
		    		
		    	});
		    	
		    	// Shows Pause while the service plays, otherwise Play.
		    	updatePlayPauseButtons(audioService.isPlaying());
			}
	    	else
	    	{
	    		// The disabled bar also resets title and times and redraws rows so no row appears
	    		// to be playing.
	    		seekBar.setEnabled(false);
	    		seekBar.setProgress(0);
	    		
	    		updatePlayPauseButtons(false);
	    		
	    		setCurrentTimeText("0:00");
	    		setTotalTimeText("0:00");
	    		setTrackTitle(getString(R.string.no_track));
	    		
	    		stopBlinking();
	    		
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	    	}
	    }
	}
	
	private void updatePlayPauseButtons(boolean enabled)
	{
		// Show Pause while playing, otherwise Play.
		enabled = (enabled && isPlayingCurrentPlaylist());
		// Enabled only when playing this playlist; then Pause is visible and Play is gone,
		// otherwise the reverse.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (enabled)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (enabled)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Brings the cache states of the playlist items up to date.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the task reads the activity's playlist and services through
		 * it.
		 */
		Audio177956 activity;
		
		@Override
		protected final void onCancelled()
		{
			
		}
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Returns true when any entry's cache state changed, so onPostExecute redraws the
			// rows.
			Playlist list = activity.playlist;
			boolean itemFound = false; // dataset changed
			if (list != null && activity.audioCacheService != null)
			{
				// Read once per run; queued downloads start only when this is true.
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				
				if (activity.audioService != null)
				{
					// With no matching service playlist, AudioItem.empty() stands in, so isSameAs
					// finds no current item.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int last = activity.playlist.size();
					itemFound = false;
					for (int pos = 0; pos < last && !isCancelled(); pos++)
					{
						AudioItem item = activity.playlist.getItem(pos);
						if (item != null)
						{
							String cacheKey = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Only items that already have a cache entry are reconciled with the
							// files on disk.
							if (activity.audioCacheService.hasEntry(cacheKey))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
								// A pinned item stays marked downloaded only while its file
								// still exists. Otherwise it is unmarked.
								if (cacheItem.downloaded)
								{
									// For a pinned item, a missing file clears the mark.
									if (!activity.cacheFileExists(cacheKey))
									{
										activity.audioCacheService.setItemDownloaded(cacheKey, false);
										itemFound = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned downloaded item is confirmed when its file
									// exists. Otherwise its state drops to NONE. Either
									// branch counts as a change.
									if (activity.cacheFileExists(cacheKey))
									{
										activity.audioCacheService.setItemDownloaded(cacheKey, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
									}
									itemFound = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only on Wi-Fi, and never for
								// live sources.
								if (wifiConnected && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLive())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrentItem))
								{
									// A row marked playing or streaming that is not the service's
									// current item is set to STOPPED.
									activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
									itemFound = true;
								}
							}
							
							// The current item's state follows the service: playing gives
							// STREAMING or PLAYING, paused gives PAUSED, and any other state
							// leaves the entry unchanged.
							if (samePlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								
								activity.audioCacheService.setItemStatus(cacheKey, newState);
								itemFound = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run: a pinned item with a missing
					// file is unmarked, and a DOWNLOADED item is confirmed or dropped to NONE.
					int last = activity.playlist.size();
					itemFound = false;
					for (int pos = 0; pos < last && !isCancelled(); pos++)
					{
						AudioItem item = activity.playlist.getItem(pos);
						if (item != null)
						{
							String cacheKey = item.uri;
							if (activity.audioCacheService.hasEntry(cacheKey))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
								if (cacheItem.downloaded)
								{
									if (activity.cacheFileExists(cacheKey))
									{
										continue;
									}
									activity.audioCacheService.setItemDownloaded(cacheKey, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (activity.cacheFileExists(cacheKey))
									{
										activity.audioCacheService.setItemDownloaded(cacheKey, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
									}
								}
								itemFound = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			// Boxed for the untyped AsyncTask result.
			return new Boolean(itemFound);
		}
		
		@Override
		protected final void onPostExecute(Object params)
		{
			Boolean result = (Boolean)params;
			
			// A cancelled task leaves the rows alone.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			if (adapter != null)
    			{
    				adapter.notifyDataSetChanged();
    			}
			}
		}
	}

	/**
	 * Makes the row current, then asks the service to play it. Without a service only the index
	 * moves.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// The adapter supplies the item; a row it cannot return plays nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		
		if (item != null && audioService != null)
		{
			// The service takes the local playlist before the PLAY request so the track index
			// refers to this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio177956.this, audioService.getClass());
			intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Cleared so the next setTrackTitle looks the view up again.
			titleView = null;
			// Not yet bound: bind with the same intent and let onServiceConnected refresh the
			// controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			// Manually refresh the UI.
			refreshPlaybackUi();
		}
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions do not name a row and are ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrackAt(position);
		
		String eventName = buildEventName();
		String label = getString(R.string.Audio177956_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177956");
	}
}
