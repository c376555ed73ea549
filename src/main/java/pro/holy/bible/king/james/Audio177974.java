/*
 * Drives an audio player screen that shows one playlist in a RecyclerView and controls playback
 * through a bound AudioService, while a bound AudioCacheService tracks downloaded copies of the
 * tracks. The playlist is either built from resource arrays or, when expandable, requested from a
 * playlist manager service that loads, expands and saves a JSON file and reports back through
 * local broadcasts. onStart binds both services and registers three local receivers, and onStop
 * undoes all of it. The player connection callback reconciles the activity's playlist with the one
 * the service already holds. Long-press menu items route sound-setting requests through a two-step
 * permission flow, and track details come from background tasks feeding two managed dialogs.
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

public class Audio177974 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean              firstRun = true;

	/**
	 * The list shown on screen. After the player connects it may be swapped for the service's own
	 * instance so both refer to one object, and playlist manager broadcasts replace it wholesale.
	 */
	private Playlist                    playlist;

	private LocalBroadcastManager       localBroadcastManager;
	private PlaylistManagerReceiver     playlistManagerReceiver;
	private SetRingtoneReceiver         ringtoneReceiver;
	private AudioServiceReceiver        serviceReceiver;
	private AudioService                audioService;
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop.
	 */
	private boolean                     serviceBound = false;
	/**
	 * Set when bindService is issued so a later onStart does not bind a second time before the
	 * connection callback arrives; onStop clears it after unbinding.
	 */
	private boolean                     bindRequested = false;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask               metadataTask;
	private AudioCacheService           audioCacheService;
	private boolean                     cacheBound;
	private CacheRequest                pendingLoad;
	AudioItem                           pendingItem;
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType                  streamMode = PlayerType.STREAM;

	protected RecyclerView              recyclerView;
	protected LinearLayoutManager       layoutManager;

	/**
	 * Asks for track 0 to start once both a playlist and a service exist; onCreate resets it to
	 * false and each consumer clears it after acting.
	 */
	private boolean                     autoPlayPending;
	/**
	 * Track index taken from the launching intent, -1 meaning none. Whichever of
	 * onServiceConnected or refreshPlaylistView first sees both a playlist and a service plays it
	 * and resets it to -1.
	 */
	private int                         autoPlayTrack = -1;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved and
	 * restored with the instance state.
	 */
	private boolean                     needRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean                     retainingInstance;
	/**
	 * Records that the refresh spinner should start once the refresh menu item exists, because
	 * startRefreshSpinner can run before onCreateOptionsMenu has built the menu.
	 */
	private boolean                     refreshInProgress;
	/**
	 * True when the track resources describe a playlist that can be expanded; such playlists are
	 * loaded, refreshed and saved through the playlist manager.
	 */
	private boolean                     playlistExpandable;
	private MenuItem                    refreshMenuItem;

	private SeekBar                     seekBar;
	private TextView                    totalTimeView;
	private TextView                    currentTimeView;
	private TextView                    trackTitleView;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String                      statusText;
	private ImageButton                 playButton;
	private ImageButton                 pauseButton;
	int                                 currentTrackIndex = -1;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and playlist index carried across the
	 * write-settings screen and the runtime permission dialog; -1 in both means nothing is
	 * pending.
	 */
	private int                         pendingRequestCode = -1;
	private int                         pendingTrackIndex = -1;
	/**
	 * One Toast reused by showToast, created on first use.
	 */
	private Toast                       toast = null;
	/**
	 * primaryColor and secondaryColor are recomputed by applyThemeColors, which onCreate calls at
	 * its end, and are read by the shuffle and repeat icon updates.
	 */
	private int                         primaryColor = -536870913;
	private int                         secondaryColor = -536870913;
	private int                         backgroundColor;

	private boolean                     ringtoneAllowed = false;
	private boolean                     notificationAllowed = false;
	private boolean                     alarmAllowed = false;
	private boolean                     shareAllowed = true;
	private boolean                     shareIconEnabled = true;
	/**
	 * Flipped on every blink tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean                     blinkVisible = false;
	private int                         displayRotation = -1;

	// Track info dialog
	private View                        trackInfoView;
	/**
	 * True while the details dialog is up. It is saved across recreation, and onCreate uses it to
	 * drop the one-day age limit on the playlist load.
	 */
	boolean                             showingTrackInfo;
	/**
	 * Scroll offset of the details dialog, captured in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog.
	 */
	int                                 trackInfoScrollY;
	/**
	 * Running metadata lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask                       infoTask;
	/**
	 * The trackInfo strings hold what the details dialog shows. setTrackInfo fills them, the
	 * instance state saves and restores them, and a null or empty value hides its section.
	 */
	String                              trackInfoTitle;
	String                              trackInfoAlbum;
	String                              trackInfoArtist;
	String                              trackInfoYear;
	String                              trackInfoShoutcast;
	String                              trackInfoDescription;
	/**
	 * Stream URL that isNewHtml compares against. A live item with this URL skips the network
	 * lookup and shows its details without stream metadata. Saved and restored with the instance
	 * state.
	 */
	volatile String                     lastBadHtml;

	/**
	 * Ids for the two managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the main thread.
	 */
	private final Handler               handler = new Handler();

	/**
	 * Callbacks for the player binding. On connect it takes the service object, redraws the
	 * controls, reconciles playlists and runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			// This is called when the connection with the service has been established, giving us the service
			// object we can use to interact with the service. Because we have bound to a explicit service that
			// we know is running in our own process, we can cast its IBinder to a concrete class and directly
			// access it.
			audioService = (AudioService) ( (ServiceBinder)service ).serviceRef.get();
			serviceBound = true;

			// Redraws the seek bar, times and title from the new service before the playlist sync
			// below.
			refreshPlaybackUi();

			if ( audioService != null )
			{
				// A paused track from this playlist makes the elapsed time blink, as the Paused
				// broadcast does.
				if ( isPlayingQueue() )
				{
					if ( audioService.getState() == AudioService.PlaybackState.Paused )
					{
						startTitleBlink();
					}
				}
			}

			// Synchronize with the media player service
			if ( playlist != null && audioService != null )
			{
				// Three cases. If the service has no playlist it is handed this one, without
				// autoplay. If it holds the same playlist, this activity adopts the service's
				// instance so index and state changes are shared. If it holds a different one, the
				// service list is left alone.
				Playlist serviceList = audioService.getPlaylist();
				if ( serviceList == null || serviceList.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				}
				else if ( playlist.isSamePlaylist( serviceList ) )
				{
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist( serviceList );
					}
				}

				// An explicit track from the launching intent takes precedence over
				// autoPlayPending. Either path clears its flag so playback starts only once.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}

			// In any event make sure the shuffle / repeat buttons are correct
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected( ComponentName arg0 )
		{
			serviceBound = false;
		}
	};

	/**
	 * Callbacks for the cache binding. On connect the service switches to this screen's cache
	 * file, merges in the playlist-specific file, and then a CacheSyncTask runs.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			cacheBound = true;

			// Use this playlist's private cache file
			audioCacheService.switchTo( "audio_cache.dat" );

			// Merge this playlist's cache file
			audioCacheService.loadAndMerge( "Audio177974_cache.dat" );

			// Bring the cache in line with the files and the player
			metadataTask = new CacheSyncTask();
			// The task reads the playlist and both services through this back-reference, so it
			// must be set before execute.
			metadataTask.activity = Audio177974.this;
			metadataTask.execute();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			// Clearing the flag lets the next onStart bind again.
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible. stopTitleBlink stops the
	 * timer and forces the view visible again.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Polls the service once a second while it plays and stops rescheduling as soon as isPlaying
	 * turns false. refreshPlaybackUi posts the first run.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService == null ) return;

			if ( seekBar == null ) return;

			int currentPosition = audioService.getPosition();
			// A position of -1 from getPosition means none is known, and the time shows 0:00.
			if ( currentPosition != -1 )
			{
				seekBar.setProgress( currentPosition );
				setCurrentTimeText( TimeFormat.format( currentPosition ) );
			}
			else
			{
				seekBar.setProgress( currentPosition );
				setCurrentTimeText( "0:00" );
			}
			if ( audioService.isPlaying() )
			{
				seekBar.postDelayed( progressUpdater, 1000L );
			}
		}
	};

	/**
	 * Forces the view visible after stopping, since the blink may have left it hidden.
	 */
	private void stopTitleBlink()
	{
		if ( blinkHelper != null && currentTimeView != null )
		{
			blinkHelper.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void startTitleBlink()
	{
		if ( blinkHelper != null )
		{
			blinkHelper.start();
		}
	}

	/**
	 * Looks the view up lazily and caches it; does nothing when the layout has no such view.
	 */
	private void setCurrentTimeText( String text )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}

		if ( currentTimeView != null )
		{
			currentTimeView.setText( text );
		}
	}

	private void setTotalTimeText( String text )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}

		if ( totalTimeView != null )
		{
			totalTimeView.setText( text );
		}
	}

	/**
	 * Zeroes the seek bar and elapsed time, looking the seek bar up again if it was dropped in
	 * onStop.
	 */
	private void resetProgress()
	{
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}

	/**
	 * A background of -1 leaves the controls' color unchanged. The second argument becomes the
	 * accent for applyThemeColors, where -1 means take the color from the toolbar theme.
	 */
	@Override
	protected final void applyColors( int background, int secondaryColor )
	{
		if ( background != -1 )
		{
			backgroundColor = background;

			// Apply the ActionBar color to the audio controls
			LinearLayout layout = (LinearLayout)findViewById( R.id.music_controls );
			if ( layout != null )
			{
				layout.setBackgroundColor( backgroundColor );
			}
		}

		applyThemeColors( secondaryColor );
	}

	/**
	 * Sets primaryColor from the accent or, for -1, from the toolbar theme's primary text color;
	 * when that theme attribute resolves to 0 the field keeps its old value. secondaryColor is
	 * then derived from primaryColor through the theme. Playback buttons, title and times get the
	 * primary color, and the shuffle and repeat indicators get the secondary one.
	 */
	private void applyThemeColors( int accent )
	{
		if ( accent == -1 )
		{
			int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( theme != 0 )
			{
				Context themeContext = ThemeUtils.getThemedContext( this, theme );
				primaryColor = accent = ThemeUtils.getPrimaryTextColor( themeContext );
			}
		}
		else
		{
			primaryColor = accent;
		}

		// Fallback used when no toolbar theme resolves. For example, accent -1 with no theme
		// leaves primaryColor unchanged and makes both colors equal.
		secondaryColor = primaryColor;

		int theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( theme != 0 )
		{
			Context themeContext = ThemeUtils.getThemedContext( this, theme );
			secondaryColor = ThemeUtils.getSecondaryTextColor( themeContext, primaryColor );
		}

		ImageView view;
		TextView textView;

		// Play button
		view = (ImageView) findViewById( R.id.play );
		if ( view != null )
		{
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		// Pause button
		view = (ImageView) findViewById( R.id.pause );
		if ( view != null )
		{
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		// Track title
		textView = (TextView) findViewById( R.id.track_title );
		if ( textView != null )
		{
			textView.setTextColor( primaryColor );
		}

		// Time marker
		textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null )
		{
			textView.setTextColor( primaryColor );
		}

		// Previous button
		view = (ImageView) findViewById( R.id.prev );
		if ( view != null )
		{
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		// Next button
		view = (ImageView) findViewById( R.id.next );
		if ( view != null )
		{
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		// Shuffle indicator
		view = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( view != null )
		{
			view.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
		}

		// Repeat indicator
		view = (ImageView) findViewById( R.id.indicator_repeat );
		if ( view != null )
		{
			view.setColorFilter( this.secondaryColor, PorterDuff.Mode.SRC_IN );
		}

		// Total time
		textView = (TextView) findViewById( R.id.time_total );
		if ( textView != null )
		{
			textView.setTextColor( primaryColor );
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString( R.string.Audio177974_activity_title );
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	private static AdHelper helper = new AdHelper();

	@Override
	protected final boolean shouldShowAds()
	{
		return helper.isEnabled( this, "none" );
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		findViewById( R.id.contentAdLayout );

		AdManager.load();
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses to open the system
	 * write-settings screen. The result code is ignored and canWriteSettings is checked instead;
	 * on success the flow continues to the storage permission step with the saved request and
	 * index.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Returning from permission to write to the system settings
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
				{
					ensureStoragePermission( pendingRequestCode, pendingTrackIndex );
				}
			}
			else
			{
				// Permission not granted
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Before API 23 there is no per-app grant to write system settings, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}

		return true;
	}

	/**
	 * Handles the control bar. Play, pause and stop send action intents to the service class
	 * through startService, using action strings that only the bound service can supply, so each
	 * needs audioService to be set.
	 */
	@Override
	public void onClick( View v )
	{
		if ( v != null )
		{
			switch ( v.getId() )
			{
				case R.id.play:
				{
					// The service is first handed this playlist so that the track index sent below
					// refers to it.
					if ( audioService != null )
					{
						// Start playing
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
						Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
						// The playlist's current index, or 0 when there is no playlist.
						serviceIntent.putExtra( "pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
						serviceIntent.putExtra( "pro.holy.bible.king.james.extra.PLAYER_TYPE", 0 );
						startService( serviceIntent );

						// Counting the number of times the audio player is used
						getEventName();
						getString( R.string.Audio177974_activity_title );
						Analytics.logEvent( "Audio", "Play", "Audio177974" );
					}
					break;
				}

				case R.id.pause:
				{
					if ( audioService != null )
					{
						// Pause
						Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( serviceIntent );
					}
					break;
				}

				case R.id.stop:
				{
					if ( audioService != null )
					{
						// Stop
						Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( serviceIntent );
					}
					break;
				}

				case R.id.prev:
				{
					// When the service is playing this playlist it changes tracks itself.
					// Otherwise only the playlist's cursor moves and the list is redrawn to show
					// the new position.
					if ( isPlayingQueue() )
					{
						// Previous track
						Intent serviceIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
						startService( serviceIntent );
					}
					else if ( playlist != null )
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					break;
				}

				case R.id.next:
				{
					if ( isPlayingQueue() )
					{
						// Next track
						Intent serviceIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
						startService( serviceIntent );
					}
					else if ( playlist != null )
					{
						playlist.advance( Playlist.AdvanceReason.MANUAL );

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					break;
				}

				case R.id.indicator_shuffle:
				{
					// The local variable named playlist holds the shuffle mode and shadows the
					// field. Sequential switches shuffle on, and any other mode switches it off.
					Playlist.ShuffleMode playlist = getShuffleMode();
					if ( playlist == Playlist.ShuffleMode.SEQUENTIAL )
					{
						// Turn shuffle on
						setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
					}
					else
					{
						// Shuffle is on; turn it off
						setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
					}
					break;
				}

				case R.id.indicator_repeat:
				{
					// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
					// naming the new mode.
					Playlist.RepeatMode mode = getRepeatMode();
					switch ( mode )
					{
						case OFF:
						{
							// Turn repeat single track on
							setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
							break;
						}

						case ONE_TRACK:
						{
							// Turn repeat looping on
							setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
							break;
						}

						case ALL_TRACKS:
						{
							// Turn repeat off
							setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Builds the long-press menu for one row. The group id of each option names the action and its
	 * item id is the row position, which onContextItemSelected reads back. Track info is offered
	 * only when the item exists, the three sound options follow the allow flags, and the ringtone
	 * option also needs a device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem instance = playlist.getItem( position );
			if ( instance != null )
			{
				menu.setHeaderTitle( instance.title );
				menu.add( 6, position, Menu.NONE, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( ringtoneAllowed && isPhone() )
			{
				menu.add( 1, position, Menu.NONE, R.string.audio_context_menu_ringtone );
			}

			if ( notificationAllowed )
			{
				menu.add( 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
			}

			if ( alarmAllowed )
			{
				menu.add( 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
			}

			if ( shareAllowed )
			{
				menu.add( 4, position, Menu.NONE, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Negative positions are ignored; others start playback and log a Play event.
	 */
	@Override
	public final void onItemClick( int position )
	{
		if ( position < 0 ) return;

		playTrack( position );

		// Counting the number of times the audio player is used
		getEventName();
		getString( R.string.Audio177974_activity_title );
		Analytics.logEvent( "Audio", "Play", "Audio177974" );
	}

	/**
	 * Dispatches on the group id set when the menu was built and uses the item id as the playlist
	 * index. An item id of -1 and unknown groups go to the superclass. Handled groups return true
	 * even when a precondition quietly fails.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int index = item.getItemId();

		Intent intent;

		if ( index == -1 )
		{
			// No change
			return super.onContextItemSelected( item );
		}

		switch ( item.getGroupId() )
		{
			// Set as ringtone
			case 1:
			{
				// Write access to system settings is checked first. Without it the user is sent to
				// the system screen, and the storage step resumes from onActivityResult; groups 2
				// and 3 follow the same path.
				if ( ringtoneAllowed )
				{
					if ( canWriteSettings() )
					{
						ensureStoragePermission( 1, index );
					}
					else
					{
						requestWriteSettingsPermission( 1, index );
					}
				}
				break;
			}

			// Set as notification sound
			case 2:
			{
				if ( notificationAllowed )
				{
					if ( canWriteSettings() )
					{
						ensureStoragePermission( 2, index );
					}
					else
					{
						requestWriteSettingsPermission( 2, index );
					}
				}
				break;
			}

			// Set as alarm sound
			case 3:
			{
				if ( alarmAllowed )
				{
					if ( canWriteSettings() )
					{
						ensureStoragePermission( 3, index );
					}
					else
					{
						requestWriteSettingsPermission( 3, index );
					}
				}
				break;
			}

			// Share
			case 4:
			{
				// Builds a plain-text send intent from buildNowPlayingText for the chosen item.
				// Without an item or a playlist a toast explains, and no chooser opens.
				if ( shareAllowed )
				{
					intent = null;
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( index );
						if ( audioItem != null )
						{
							// Create the sharing text
							String extra = buildNowPlayingText( audioItem );

							if ( extra.length() == 0 )
							{
								// Fall back to current track, if any
								extra = getString( R.string.listening_to, DisplayNames.getName( this, currentTrackIndex ) );
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, extra );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( intent != null )
					{
						startActivity( intent );
					}
				}
				break;
			}

			// Track info
			case 6:
			{
				// Stores the item for onPrepareDialog, which starts the lookup when the progress
				// dialog is shown.
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( index );
					if ( audioItem != null )
					{
						boolean liveStream = audioItem.type.isLive();

						pendingItem = audioItem;
						showDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
				break;
			}

			// Download and play
			case 11:
			{
				if ( playlist != null )
				{
					// Only cacheable, non-live items are downloaded. A play request for this
					// index, playlist id and manager prefix is wrapped in a PendingIntent,
					// together with a second PendingIntent that reloads the playlist file, so
					// another component can issue them later on the app's behalf.
					AudioItem audioItem = playlist.getItem( index );
					// Ignore live streams
					if ( audioItem != null && audioItem.isCacheable() && ( audioItem.type.isLive() == false ) )
					{
						// Fresh request codes keep the PendingIntents apart. Equal intents with
						// the same code would resolve to one shared PendingIntent.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent( "pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "pro.holy.bible.king.james.extra.TRACK_INDEX", index );
						playIntent.putExtra( "pro.holy.bible.king.james.extra.PLAYER_TYPE", 0 );
						if ( playlist != null )
						{
							playIntent.putExtra( "pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id );
						}
						playIntent.putExtra( "pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177974_PlaylistManager.getActionPrefix() );
						if ( title != null && !title.isEmpty() )
						{
							playIntent.putExtra( "pro.holy.bible.king.james.extra.TITLE", title );
						}
						Intent loadIntent = Audio177974_PlaylistManager.createLoadIntent( this, "Audio177974_playlist.json" );
						playIntent.putExtra( "pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
						PendingIntent userIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if ( userIntent != null )
						{
							// A bound cache service is called directly. Otherwise the same request
							// goes out as a DOWNLOAD intent, which starts the service if needed.
							if ( audioCacheService != null )
							{
								audioCacheService.download( audioItem.uri, false, true, userIntent );
							}
							else
							{
								// Queue up a download request for the background cache service
								intent = new Intent( "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "pro.holy.bible.king.james.extra.AUTOPLAY", true );
								intent.putExtra( "pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", userIntent );
								startService( intent );
							}

							// Counting the number of times the audio player is used
							getEventName();
							getString( R.string.Audio177974_activity_title );
							Analytics.logEvent( "Audio", "Play", "Audio177974" );
						}
						else
						{
							// Play option failed
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
			}

			// Download
			case 12:
			{
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( index );
					// Ignore live streams
					if ( audioItem != null && audioItem.isCacheable() && ( audioItem.type.isLive() == false ) )
					{
						// Same download path as above, without the autoplay request.
						if ( audioCacheService != null )
						{
							// Queue up a download request
							audioCacheService.downloadFile( audioItem.uri );
						}
						else
						{
							// Queue up a download request for the background cache service
							intent = new Intent( "pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "pro.holy.bible.king.james.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				break;
			}

			// Cancel download
			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem audioItem = playlist.getItem( index );
					if ( audioItem != null )
					{
						// Queue up a download cancel request
						audioCacheService.cancelDownload( audioItem.uri );
					}
				}
				break;
			}

			// Play
			case 14:
			// Groups 14 and 15 both start playback of the row.
			case 15:
			{
				playTrack( index );

				// Counting the number of times the audio player is used
				getEventName();
				getString( R.string.Audio177974_activity_title );
				Analytics.logEvent( "Audio", "Play", "Audio177974" );
				break;
			}

			// Pause
			case 16:
			{
				// Pause acts only when the service holds this playlist and the index is valid;
				// stop below uses the same guard.
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isValidIndex( index ) )
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );

					Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( serviceIntent );
				}
				break;
			}

			// Stop
			case 17:
			{
				if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isValidIndex( index ) )
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );

					Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( serviceIntent );
				}
				break;
			}

			// Restart from the beginning
			case 18:
			{
				// Resets a track to its start. If this playlist is playing, the service seeks to 0
				// and the cache entry's saved progress is cleared. Otherwise only the saved
				// progress is cleared, which needs the cache service. present records whether
				// anything changed so the list is redrawn.
				boolean present = false;
				if ( audioService != null && playlist != null )
				{
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isValidIndex( index ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						audioService.seekTo( 0 );
						if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress( playlist.getUri( index ), 0 );
						}
						present = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setItemProgress( playlist.getUri( index ), 0 );
						present = true;
					}
					if ( present )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Delete the downloaded file
			case 19:
			{
				// Deletes the cached copy directly when the cache service is bound, or otherwise
				// through a DELETE intent to it.
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( index );
					if ( audioItem != null )
					{
						if ( audioCacheService != null )
						{
							// Queue up a delete request
							audioCacheService.deleteFile( audioItem.uri );
						}
						else
						{
							// Queue up a delete request for the background cache service
							intent = new Intent( "pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri );
							startService( intent );
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected( item );
		}
		return true;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its second argument.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton(android.R.string.yes, listener ).setNegativeButton(android.R.string.no, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * Second step of the sound flow. It records the request and index first so the permission
	 * callback can finish the job. It then shows a rationale, requests WRITE_EXTERNAL_STORAGE
	 * using the 1–3 request value as the permission code, or sets the sound at once when access is
	 * already granted. The early returns keep the pending values for onRequestPermissionsResult.
	 */
	private void ensureStoragePermission( int requestCode, int index )
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED )
		{
			// Permission has not been granted
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) )
			{
				// Provide additional rationale to the user
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int id )
					{
						/**
						 * These are the values for the 'which' parameter
						 * POSITIVE BUTTON SELECTED	-1
						 * NEGATIVE BUTTON SELECTED	-2
						 * NEUTRAL BUTTON SELECTED	-3
						 */

						switch ( id )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Positive - request permission
								ActivityCompat.requestPermissions( Audio177974.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode );
								break;
							}
							default:
							{
								// Negative - cancel request
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					/** Called when the dialog is cancelled and cancellable */
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						// Consider cancelled to be the same as choosing 'Cancel'
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
				return;
			}

			// Request permission
			ActivityCompat.requestPermissions( this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode );
			return;
		}

		// App already has permission to write to external storage
		switch ( requestCode )
		{
			// Request values map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
			// Any other value sets nothing, but the pending values are still cleared.
			case 1:
			{
				setRingtone( index, RingtoneManager.TYPE_RINGTONE );
				break;
			}

			case 2:
			{
				setRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
				break;
			}

			case 3:
			{
				setRingtone( index, RingtoneManager.TYPE_ALARM );
				break;
			}
		}

		// Reset the tracking values after setting
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult continues from there. Declining or cancelling clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission( int requestCode, int index )
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Provide additional rationale to the user
		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int id )
			{
				/**
				 * These are the values for the 'which' parameter
				 * POSITIVE BUTTON SELECTED	-1
				 * NEGATIVE BUTTON SELECTED	-2
				 * NEUTRAL BUTTON SELECTED	-3
				 */

				switch ( id )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Positive - request permission
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:pro.holy.bible.king.james" ) );
						startActivityForResult( intent, 50 );
						break;
					}
					default:
					{
						// Negative - cancel request
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			/** Called when the dialog is cancelled and cancellable */
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				// Consider canceled to be the same as choosing 'Cancel'
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		} );
	}

	/**
	 * Inflates the control bar, wires the buttons, sets up the list and restores saved dialog and
	 * refresh state. It then either asks the playlist manager for the playlist or builds it
	 * directly from resources. Finally it routes volume keys to music and applies theme colors.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setActivityTitle( R.string.Audio177974_activity_title );

		// The control bar is a ViewStub inflated with the music_controls layout. NO_ID keeps the
		// inflated root's own id instead of replacing it with the stub's.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( ViewStub.NO_ID );
			View view = stub.inflate();
			if ( view == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons are only wired to onClick.
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton button = (ImageButton) findViewById( R.id.prev );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}

		button = (ImageButton) findViewById( R.id.next );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}

		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}

		button = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}

		// Display the playlist
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// Tells the RecyclerView that content changes do not change its own size.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		boolean showTrackInfo = false;

		// Restores what onSaveInstanceState wrote. A saved pending item means a lookup was under
		// way, which also counts as showing track info for the age rule below.
		if ( savedInstanceState != null )
		{
			showTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );

			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null ) showTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			refreshInProgress = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation does not replay an autoplay
		// request.
		if ( intent != null && savedInstanceState == null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is requested from it,
		// and any other playlist is built from resource arrays right away. When it is loading, the
		// result arrives as a broadcast, and only the refresh flags and the spinner are set up
		// here.
		if ( Audio177974_PlaylistManager.isLoading( this ) == false )
		{
			// If this playlist can be expanded then it is capable of being refreshed
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio177974_track_types, R.array.Audio177974_track_files );
			if ( playlistExpandable )
			{
				// Indicate that refreshing should be offered as an action
				needRefresh = true;

				long maxAge;
				// For example, with no dialog involved, maxAge is 1000 × 60 × 60 × 24 = 86,400,000
				// ms, so a file older than a day lets the manager broadcast. With a dialog
				// involved, 0 removes the limit.
				if ( ( showingTrackInfo == false ) && ( showTrackInfo == false ) )
				{
					// Only limit by overall age of playlist if we are not loading or displaying track info
					maxAge = 1000L * 60L * 60L * 24L; // one day in milliseconds
				}
				else
				{
					// Do not limit by overall age of playlist
					maxAge = 0L;
				}

				// Load the Audio177974_playlist.json file
				Intent loadIntent = new Intent( "pro.holy.bible.king.james.Audio177974.PlaylistManager.action.LOAD", null, this, Audio177974_PlaylistManager.class );

				// We support only one playlist per activity so always use the same file
				loadIntent.putExtra( "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177974_playlist.json" );

				// Allow this request to send a broadcast if the file is older than the specified age
				loadIntent.putExtra( "pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

				// Submit the request to the Audio177974_PlaylistManager service
				startService( loadIntent );
			}
			else
			{
				// Build the playlist from the resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				// Key, load mode, modes and owner class match those that expandPlaylist sets.
				builder.key = "Audio177974/playlist_513723_552196_177974";
				Playlist.PlaylistExpander withTracks = builder.fromResources( this, R.array.Audio177974_track_files, R.array.Audio177974_track_titles, R.array.Audio177974_track_descriptions, R.array.Audio177974_track_types );
				withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				// refreshPlaylistView also consumes any autoplay request once a service is bound.
				playlist = withTracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The flags are recomputed only on a fresh start; after recreation the restored values
			// stand.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio177974_track_types, R.array.Audio177974_track_files );
				needRefresh = playlistExpandable;
			}

			// An expansion already in flight shows the spinner, or defers it until the menu
			// exists.
			if ( Audio177974_PlaylistManager.isExpanding( this ) )
			{
				// Show the refresh progress bar
				startRefreshSpinner();
			}
		}

		// Allow playing music with the volume control
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		findViewById( R.id.contentAdLayout );
		AdManager.load();

		// Get the display rotation
		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		// The rotation is read once, at creation.
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the accent color from the toolbar theme.
		applyThemeColors( -1 );
	}

	/**
	 * Creates each managed dialog once. Later showings reuse it and pass through onPrepareDialog,
	 * which fills in the content. Both ways of closing the details dialog clear showingTrackInfo
	 * so it is not saved as open.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				return new AlertDialog.Builder( this )
				.setTitle( R.string.track_info_dialog_title )
				.setView( trackInfoView )
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				} )
				.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				} )
				.create();
			}

			// Cancelling the progress dialog while a lookup runs cancels it, forgets the item and
			// removes the dialog, so the next request builds a fresh one.
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog( this );
				pd.setMessage( getString( R.string.getting_track_info ) );
				pd.setIndeterminate( true );
				pd.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						if ( infoTask != null )
						{
							infoTask.cancel( true );
							infoTask = null;
							pendingItem = null;
							Audio177974.this.removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
				} );
				return pd;
			}

			default:
				return super.onCreateDialog( id );
		}
	}

	/**
	 * Inflates the list menu, shows or removes the share action by shareIconEnabled, and hands the
	 * menu to the superclass's createOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// Init actions
		if ( shareIconEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				// Make this an action so it is always visible
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The refresh item stays only for refreshable playlists, and the spinner starts here if a
		// refresh began before the menu existed.
		if ( needRefresh )
		{
			// Get the Refresh progress bar
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( refreshInProgress )
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.createOptionsMenu( inflater, menu );
	}

	/**
	 * Stops any running lookup and drops the item and service references before the superclass
	 * tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if ( infoTask != null )
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that leave handled false are still offered to the superclass. The shuffle entries do
	 * so after acting, and the repeat entries when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = true;
		Intent intent;

		switch ( item.getItemId() )
		{
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				}
				else
				{
					handled = false;
				}
				break;
			}

			// Prefers the service's now-playing text and shareable URI when the service has a
			// track, and otherwise the playlist's current item. Text equal to no_track is not
			// shared. For example, text "T" with shareable URI "u" gives listening_to("T"), a
			// space, then "u".
			case R.id.share:
			{
				String extra = "";

				// Get the current track
				if ( audioService != null && audioService.hasTrack() )
				{
					// Use the display text from the player
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 )
					{
						if ( title.equals( getString( R.string.no_track ) ) == false )
						{
							extra = getString( R.string.listening_to, title );
						}
					}

					// Add the URL if there is one
					AudioItem instance = audioService.getCurrentItem();
					if ( instance != null && instance.isShareable() )
					{
						if ( extra.length() > 0 )
						{
							extra += " ";
						}
						extra += instance.uri;
					}
				}
				else if ( playlist != null )
				{
					if ( playlist.getCurrentIndex() != -1 )
					{
						// Build the message (from the playlist)
						extra = buildNowPlayingText( playlist.getCurrentItem() );
					}
				}

				if ( extra.length() == 0 )
				{
					// Fall back to current track if any
					extra = getString( R.string.listening_to, DisplayNames.getName( this, currentTrackIndex ) );
				}
				intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, extra );
				startActivity( intent );
				break;
			}

			// Saves the list position first, then asks the manager to rebuild the playlist; the
			// new list arrives through PLAYLIST_EXPANDED.
			case R.id.refresh:
			{
				// Refresh the playlist
				savePlaybackState();
				expandPlaylist();

				// Counting the number of times the audio player is used
				getEventName();
				getString( R.string.Audio177974_activity_title );
				Analytics.logEvent( "Audio", "Refresh", "Audio177974" );

				// Track refreshes
				Analytics.logEvent( "Audio", "Refresh", null );
				break;
			}

			// Same stop request as the control bar's stop button.
			case R.id.stop:
			{
				if ( audioService != null )
				{
					// Stop
					Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( serviceIntent );
				}
				break;
			}

			default:
				handled = false;
		}

		if ( handled == false )
		{
			if ( super.onOptionsItemSelected( item ) )
			{
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Stores the list position and player state each time the screen leaves the foreground, and
	 * clears the retaining flag.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the details dialog it copies the saved strings
	 * into the views, hides the heading, rule and text of each empty section, and restores the
	 * scroll offset. For the progress dialog it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		TextView textView;
		ScrollView scrollView;

		switch ( id )
		{
			case DIALOG_TRACK_INFO:
			{
				if ( showingTrackInfo )
				{
					if ( trackInfoView != null )
					{
						textView = (TextView) trackInfoView.findViewById( R.id.title_text );
						if ( textView != null )
						{
							// A missing or empty title shows the track_has_no_title string.
							textView.setText( ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ? trackInfoTitle : getString( R.string.track_has_no_title ) );
						}

						View viewHeader = trackInfoView.findViewById( R.id.artist_heading );
						View viewLine =   trackInfoView.findViewById( R.id.artist_line );
						textView =        (TextView) trackInfoView.findViewById( R.id.artist_text );
						if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
						{
							if ( viewHeader != null ) viewHeader.setVisibility( View.VISIBLE );
							if ( viewLine != null ) viewLine.setVisibility( View.VISIBLE );

							if ( textView != null )
							{
								textView.setText( trackInfoArtist );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( viewHeader != null ) viewHeader.setVisibility( View.GONE );
							if ( viewLine != null ) viewLine.setVisibility( View.GONE );

							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						viewHeader = trackInfoView.findViewById( R.id.album_heading );
						viewLine =   trackInfoView.findViewById( R.id.album_line );
						textView =        (TextView) trackInfoView.findViewById( R.id.album_text );
						if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
						{
							if ( viewHeader != null ) viewHeader.setVisibility( View.VISIBLE );
							if ( viewLine != null ) viewLine.setVisibility( View.VISIBLE );

							if ( textView != null )
							{
								textView.setText( trackInfoAlbum );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( viewHeader != null ) viewHeader.setVisibility( View.GONE );
							if ( viewLine != null ) viewLine.setVisibility( View.GONE );

							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						viewHeader = trackInfoView.findViewById( R.id.year_heading );
						viewLine =   trackInfoView.findViewById( R.id.year_line );
						textView =        (TextView) trackInfoView.findViewById( R.id.year_text );
						if ( trackInfoYear != null && trackInfoYear.length() > 0 )
						{
							if ( viewHeader != null ) viewHeader.setVisibility( View.VISIBLE );
							if ( viewLine != null ) viewLine.setVisibility( View.VISIBLE );

							if ( textView != null )
							{
								textView.setText( trackInfoYear );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( viewHeader != null ) viewHeader.setVisibility( View.GONE );
							if ( viewLine != null ) viewLine.setVisibility( View.GONE );

							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						viewHeader = trackInfoView.findViewById( R.id.shoutcast_heading );
						viewLine =   trackInfoView.findViewById( R.id.shoutcast_line );
						textView =        (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
						if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
						{
							if ( viewHeader != null ) viewHeader.setVisibility( View.VISIBLE );
							if ( viewLine != null ) viewLine.setVisibility( View.VISIBLE );

							if ( textView != null )
							{
								textView.setText( trackInfoShoutcast );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( viewHeader != null ) viewHeader.setVisibility( View.GONE );
							if ( viewLine != null ) viewLine.setVisibility( View.GONE );

							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}

						viewHeader = trackInfoView.findViewById( R.id.description_heading );
						viewLine =   trackInfoView.findViewById( R.id.description_line );
						textView =        (TextView) trackInfoView.findViewById( R.id.description_text );
						if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
						{
							if ( viewHeader != null ) viewHeader.setVisibility( View.VISIBLE );
							if ( viewLine != null ) viewLine.setVisibility( View.VISIBLE );

							if ( textView != null )
							{
								textView.setText( trackInfoDescription );
								textView.setVisibility( View.VISIBLE );

								scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
								if ( scrollView != null )
								{
									final ScrollView scrollView2 = scrollView;
									// Posted so the scroll runs after the pending layout pass,
									// once the new description has a height.
									scrollView2.post( new Runnable()
									{
										@Override
										public final void run()
										{
											scrollView2.scrollTo( 0, trackInfoScrollY );
										}
									} );
								}
							}
						}
						else
						{
							if ( viewHeader != null ) viewHeader.setVisibility( View.GONE );
							if ( viewLine != null ) viewLine.setVisibility( View.GONE );

							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				// Live streams go through a stream info task unless their URL matches lastBadHtml,
				// in which case details are shown without stream metadata. Other items read their
				// tags with TrackInfoTask, from an asset descriptor when the item is an asset and
				// from the URI otherwise.
				if ( pendingItem != null )
				{
					final AudioItem instance = pendingItem;

					boolean liveStream = instance.type.isLive();
					if ( liveStream )
					{
						// Only query stream info that did not fail before
						if ( isNewHtml( instance.uri ) )
						{
							pendingItem = instance;
							Audio177974TrackLoadListener task = new Audio177974TrackLoadListener( this, instance );
							StreamInfoTask streamInfoTask = new StreamInfoTask( task );
							infoTask = streamInfoTask;
							streamInfoTask.execute( new String[] { instance.uri } );
						}
						else
						{
							showTrackInfo( instance, StreamMetadata.empty() );
						}
					}
					else
					{
						pendingItem = instance;
						Audio177974TrackInfoListener listener = new Audio177974TrackInfoListener( this, instance );
						if ( instance.isAsset() )
						{
							TrackInfoTask task = new TrackInfoTask( listener );
							infoTask = task;
							try
							{
								// Open the audio file as an asset
								String assetFile = instance.uri;
								// Asset paths are relative to the playlist folder when one is set;
								// for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String folderName = ( playlist != null ) ? playlist.folder : null;
								if ( ( folderName != null ) && ( "".equals( folderName ) == false ) )
								{
									assetFile = folderName + "/" + assetFile;
								}
								task.execute( new AssetFileDescriptor[] { getAssets().openFd( assetFile ) } );
							}
							catch ( IOException e1 )
							{
								// Failed to load audio file from assets
								e1.printStackTrace();

								// Cancel the operation
								infoTask = null;
								pendingItem = null;

								// After a failed asset open the lookup state is cleared and a
								// fallback runnable for the item is posted instead.
								if ( handler != null )
								{
									handler.post( new Audio177974ShowInfoFallback( this, instance ) );
								}
							}
						}
						else
						{
							TrackInfoTask task = new TrackInfoTask( listener );
							infoTask = task;
							task.execute( new String[] { instance.uri } );
						}
					}
				}
				else
				{
					// With no item there is nothing to look up, so an error-toast runnable is
					// posted and the failure is logged.
					if ( handler != null )
					{
						handler.post( new Audio177974ErrorToast( this ) );
					}
					Analytics.logEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
				}
				break;
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem item;
		SubMenu subMenu;
		MenuItem checkedItem;

		// Get the Shuffle Mode menu items
		item = menu.findItem( R.id.shuffle_mode );
		if ( item != null )
		{
			subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = ( mode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				checkedItem = subMenu.findItem( id );
				if ( checkedItem != null )
				{
					checkedItem.setChecked( true );
				}
			}
		}

		// Get the Repeat Mode menu items
		item = menu.findItem( R.id.repeat_mode );
		if ( item != null )
		{
			subMenu = item.getSubMenu();
			if ( subMenu != null )
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch ( mode )
				{
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
				}

				checkedItem = subMenu.findItem( id );
				if ( checkedItem != null )
				{
					checkedItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Codes 1–3 come from ensureStoragePermission. A grant sets the matching sound for
	 * pendingTrackIndex, and a denial sets nothing. The pending values are cleared afterwards for
	 * every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// Permission was granted so proceed and set the ringtone
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}

			case 2:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// Permission was granted so proceed and set the notification sound
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}

			case 3:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					// Permission was granted so proceed and set the alarm sound
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}

		// Reset the tracking values after attempting to set the ringtone
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Resumes ads only for expandable playlists.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdManager.resume();
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that this instance is being carried over to a new one; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Mark that the instance will be passed to the new instance
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending lookup item, dialog strings and refresh flags under the keys that onCreate
	 * reads back. The scroll offset is refreshed only while the details dialog is open.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// Always call the superclass so it can save the view hierarchy state -- even if overriding this in all derived classes
		super.onSaveInstanceState( outState );

		if ( pendingItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}

		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if ( showingTrackInfo )
		{
			if ( trackInfoView != null )
			{
				View view = trackInfoView.findViewById( R.id.scrollview );
				if ( view != null )
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
				}
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", refreshInProgress );
		outState.putBoolean( "NeedRefreshAction", needRefresh );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	/**
	 * Binds the player with a START intent and binds the cache service, then registers the three
	 * local receivers. Each step has a guard so a second onStart without an onStop does not repeat
	 * it. refreshPlaybackUi then redraws from whatever service reference is held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType( this );

		if ( serviceBound == false && bindRequested == false )
		{
			// If audio is already playing this will connect us and post the current track
			bindRequested = true;
			Intent intent = new Intent( "pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "pro.holy.bible.king.james.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		// Connect to the cache service; the cache sync task starts once it is connected
		if ( cacheBound == false )
		{
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// Set up the intent filter for the receiver
		if ( serviceReceiver == null )
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter( "pro.holy.bible.king.james.broadcast.STATE_CHANGED" );
			audioServiceIntentFilter.addAction( "pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceIntentFilter.addAction( "pro.holy.bible.king.james.broadcast.POSITION_CHANGED" );
			audioServiceIntentFilter.addAction( "pro.holy.bible.king.james.broadcast.TRACK_CHANGED" );
			audioServiceIntentFilter.addAction( "pro.holy.bible.king.james.broadcast.ERROR" );
			audioServiceIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			serviceReceiver = new AudioServiceReceiver();
			if ( serviceReceiver != null )
			{
				localBroadcastManager.registerReceiver( serviceReceiver, audioServiceIntentFilter );
			}
		}

		// Set up the intent filter for the receiver
		if ( ringtoneReceiver == null )
		{
			IntentFilter ringtoneServiceIntentFilter = new IntentFilter( "pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET" );
			ringtoneServiceIntentFilter.addAction( "pro.holy.bible.king.james.SetRingtoneService.ERROR" );
			ringtoneServiceIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( ringtoneReceiver, ringtoneServiceIntentFilter );
			}
		}

		// Set up the intent filter for this receiver
		if ( playlistManagerReceiver == null )
		{
			IntentFilter playlistManagerIntentFilter = new IntentFilter( "pro.holy.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistManagerIntentFilter.addAction( "pro.holy.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistManagerIntentFilter.addAction( "pro.holy.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistManagerIntentFilter.addAction( "pro.holy.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistManagerIntentFilter.addAction( "pro.holy.bible.king.james.Audio177974.PlaylistManager.broadcast.ERROR" );
			playlistManagerIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, playlistManagerIntentFilter );
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
	 * sync, unbinds both services without stopping playback, unregisters the receivers and drops
	 * the cached views; onStart and the cache connection set these up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if ( playlistExpandable && ( Audio177974_PlaylistManager.isSaving( this ) == false ) )
		{
			// Save the current playlist
			savePlaylist();
		}

		if ( metadataTask != null )
		{
			metadataTask.cancel( true );
			metadataTask = null;
		}

		// Disconnect from the audio service, but keep it running
		if ( serviceBound )
		{
			unbindService( playerConnection );
			serviceBound = false;
			bindRequested = false;
		}

		// Disconnect from the cache service
		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if ( serviceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( serviceReceiver );
			serviceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		stopTitleBlink();

		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reacts to local broadcasts from the player, but only while the service holds this playlist,
	 * so status from another playlist never reaches this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Filter out status messages that do not belong to this playlist
			if ( isPlayingQueue() == false ) return;

			if ( "pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "pro.holy.bible.king.james.extra.SEEK_POSITION", 0 );

					// Update the progress bar
					seekBar.setProgress( position );

					// Update the time text
					setCurrentTimeText( TimeFormat.format( position ) );
				}
			}
			else if ( "pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals( action ) )
			{
				String value = intent.getStringExtra( "pro.holy.bible.king.james.extra.STATE" );
				intent.getIntExtra( "pro.holy.bible.king.james.extra.PLAYER_TYPE", 0 );
				// The state arrives as an enum constant's name; valueOf throws for any other
				// string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( value );
				switch ( state )
				{
					case Preparing:
					{
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}

						// Preparing shows the pause button and resets progress to zero before any
						// position arrives.
						updatePlayPauseButtons( true );
						stopTitleBlink();
						int position = 0;
						if ( seekBar != null )
						{
							seekBar.setProgress( position );
						}
						setCurrentTimeText( "0:00" );
						break;
					}

					case Playing:
					{
						refreshPlaybackUi();

						// Switch to the pause button
						updatePlayPauseButtons( true );
						stopTitleBlink();
						break;
					}

					case Paused:
					{
						// Switch to the play button
						updatePlayPauseButtons( false );
						startTitleBlink();
						break;
					}

					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons( false );
						stopTitleBlink();

						// On stop, the title is blanked unless it already shows no_track.
						if ( statusText != null )
						{
							if ( statusText.equals( getString( R.string.no_track ) ) == false )
							{
								setTrackTitle( "" );
							}
						}
						break;
					}

					default:
					{
						break;
					}
				}

				// Every state change redraws the list so the row icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// Get the track title
				String value = intent.getStringExtra( "pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes no_track. While the player is stopped, real text is blanked
				// unless the title already shows no_track.
				if ( value == null || value.length() == 0 )
				{
					value = getString( R.string.no_track );
				}
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
				{
					if ( statusText != null )
					{
						if ( statusText.equals( getString( R.string.no_track ) ) == false )
						{
							value = "";
						}
					}
				}

				setTrackTitle( value );
			}
			else if ( "pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals( action ) )
			{
				// Track changed
			}
			else if ( "pro.holy.bible.king.james.broadcast.ERROR".equals( action ) )
			{
				// Get the error message
				String message = intent.getStringExtra( "pro.holy.bible.king.james.extra.ERROR_MESSAGE" );
				if ( message != null )
				{
					setTrackTitle( message );
				}
			}
		}
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts and takes no action on
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				// Nothing to do
			}
			else if ( "pro.holy.bible.king.james.SetRingtoneService.ERROR".equals( action ) )
			{
				// Nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
	 * manager's current one, reapply the stored modes and sync it to the service. NOT_LOADED
	 * starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "pro.holy.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the swap. It is true when the service has no playlist or holds
				// the one being replaced, meaning the new list should be handed over; a service on
				// a different playlist gives false and is left untouched.
				boolean wasPlaying = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSamePlaylist( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio177974_PlaylistManager.getCurrentPlaylist();

				if ( newPlaylist != null )
				{
					// A playlist was loaded - replace ours with the one that was loaded
					playlist = newPlaylist;
					// The stored preference modes override whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService( playlist );

					// Post the update to the list view
					refreshPlaylistView();

					updateModeIcons();

					// Save the loaded file
					savePlaylist();

					if ( wasPlaying )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if ( ( audioService != null ) && isPlayingQueue() )
					{
						if ( audioService.getState() == AudioService.PlaybackState.Paused )
						{
							startTitleBlink();
						}
					}
				}
			}
			else if ( "pro.holy.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// If there is no cached playlist, expand from the Internet
				expandPlaylist();
			}
			else if ( "pro.holy.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean wasPlaying = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSamePlaylist( playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio177974_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					// Show the expanded playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService( playlist );

					// Post the update to the list view
					refreshPlaylistView();

					updateModeIcons();

					if ( wasPlaying )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if ( "pro.holy.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
				// Nothing to do
			}
			else if ( "pro.holy.bible.king.james.Audio177974.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// Get the error type
				String status = intent.getStringExtra( "pro.holy.bible.king.james.PlaylistManager.extra.STATUS" );
				// The status is an enum name, and PlaylistStatus.valueOf throws for any name the
				// enum lacks.
				if ( status != null )
				{
					// Check the error type
					PlaylistStatus value = PlaylistStatus.valueOf( status );
					switch ( value )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							// Nothing to do
							break;
						}

						case ERROR_EXPANDING:
						{
							// Error expanding Internet playlist
							stopRefreshSpinner();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Collapses the action view if the menu item exists and clears the deferred-start flag either
	 * way.
	 */
	private void stopRefreshSpinner()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}

		refreshInProgress = false;
	}

	/**
	 * With the menu item present the spinner starts now. Otherwise refreshInProgress defers it to
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and,
	 * when the player is bound, with what is playing. doInBackground returns whether any entry
	 * changed, and onPostExecute redraws the list only in that case. Cancellation is checked
	 * before each item.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		Audio177974 activity;

		@Override
		protected final void onPostExecute( Boolean changed )
		{
			if ( isCancelled() == false && changed && activity.recyclerView != null )
			{
				// Update the icons
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground( Void... ignore )
		{
			boolean changed = false;

			// Needs both the playlist and the cache service; without the cache service nothing
			// changes.
			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				boolean online = NetworkUtils.isConnected();

				if ( activity.audioService != null )
				{
					// When the service holds another playlist, AudioItem.empty() is compared
					// instead, so no row counts as current.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );

					// The current playing track, if any
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Check the download status of each item
					int count = activity.playlist.size();
					for ( int i = 0; ( i < count ) && ( isCancelled() == false ); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String url = item.uri;

							// Determine whether this is the current playing track
							boolean isCurrentTrack = item.isSameAs( currentItem );

							if ( activity.audioCacheService.hasEntry( url ) )
							{
								// The cache entry exists for this track
								CacheItem cacheItem = activity.audioCacheService.getItem( url );
								// For example, an entry marked downloaded whose file is gone is
								// reset to not downloaded. An unmarked entry in state DOWNLOADED
								// is either confirmed or set to NONE.
								if ( cacheItem.downloaded )
								{
									// This track should be downloaded; see if the file already exists
									if ( activity.isCachedFileAvailable( url ) == false )
									{
										// Indicate that the file needs to be downloaded
										activity.audioCacheService.setItemDownloaded( url, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// A non-kept entry that claims DOWNLOADED is confirmed only
									// when the file exists; otherwise it falls back to
									// NONE.
									if ( activity.isCachedFileAvailable( url ) )
									{
										activity.audioCacheService.setItemDownloaded( url, true );
									}
									else
									{
										activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads of cacheable, non-live items start only when
								// the device is online. A PLAYING or STREAMING entry that is not
								// the current track of this playlist is set to STOPPED.
								if ( online && ( state == CacheItem.CacheState.QUEUED ) )
								{
									// Start the queued download, ignoring live streams
									if ( item.isCacheable() && ( item.type.isLive() == false ) )
									{
										activity.audioCacheService.downloadFile( item.uri );
									}
								}
								else if ( ( ( state == CacheItem.CacheState.PLAYING ) || ( state == CacheItem.CacheState.STREAMING ) ) && ( ( isCurrentPlaylist == false ) || ( isCurrentTrack == false ) ) )
								{
									// This item is no longer the current track, so indicate that it is no longer playing
									activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}

							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged in any other state.
							if ( isCurrentPlaylist && isCurrentTrack )
							{
								CacheItem.CacheState status;
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										status = CacheItem.CacheState.STREAMING;
									}
									else
									{
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if ( activity.audioService.isPaused() == false )
									{
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus( url, status );
								changed = true;
							}
						}
					}
				}
				else
				{
					// Check the download status of each item
					int count = activity.playlist.size();
					// Without the player, only download flags are reconciled and playback states
					// are left as they are.
					for ( int i = 0; ( i < count ) && ( isCancelled() == false ); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String url = item.uri;

							if ( activity.audioCacheService.hasEntry( url ) )
							{
								// The cache entry exists for this track
								CacheItem cacheItem = activity.audioCacheService.getItem( url );
								if ( cacheItem.downloaded )
								{
									if ( activity.isCachedFileAvailable( url ) )
									{
										// The file exists, so all is well
										continue;
									}

									// Indicate that the file needs to be downloaded
									activity.audioCacheService.setItemDownloaded( url, false );
								}
								else
								{
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									{
										continue;
									}
									if ( activity.isCachedFileAvailable( url ) )
									{
										activity.audioCacheService.setItemDownloaded( url, true );
									}
									else
									{
										activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean( changed );
		}
	}

	/**
	 * Maps the URI to the cache service's file path and checks that the file exists. Returns false
	 * when the service is unbound or the URI is null or empty.
	 */
	boolean isCachedFileAvailable( String filePath )
	{
		return audioCacheService != null && filePath != null && filePath.length() > 0 && new File( audioCacheService.getFilePath( filePath ) ).exists();
	}

	/**
	 * True only when both exist and the service holds this same playlist; most UI updates depend
	 * on it.
	 */
	private boolean isPlayingQueue()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * A null URL counts as not new.
	 */
	private boolean isNewHtml( String url )
	{
		return url != null && !url.equals( lastBadHtml );
	}

	/**
	 * Clears the lookup state, then on the main thread replaces the progress dialog with the
	 * details dialog. The fields are filled first so onPrepareDialog sees them, and the scroll
	 * offset is reset to the top.
	 */
	void showTrackInfo( final AudioItem item, final StreamMetadata metadata )
	{
		infoTask = null;
		pendingItem = null;
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					Audio177974.this.removeDialog( DIALOG_GETTING_TRACK_INFO );
					setTrackInfo( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio177974.this.showDialog( DIALOG_TRACK_INFO );
					Analytics.logEvent( "Audio", "Show Track Info", isNewHtml( item.uri ) ? "Valid 7.html" : "Invalid 7.html" );
				}
			} );
		}
	}

	/**
	 * With real stream metadata, the title gets the current song appended after a blank line. The
	 * stream section then lists status, listeners, peak, maximum and bitrate, one per line.
	 * Otherwise the title is the item's own and the section is empty, so onPrepareDialog hides it.
	 * Artist, album and year are always cleared. For example, title "Radio" and song "S" give
	 * "Radio", two line separators, then "S".
	 */
	private void setTrackInfo( AudioItem item, StreamMetadata metadata )
	{
		String shoutcast;
		// The identity comparison recognises the StreamMetadata.empty() value passed when no
		// stream lookup ran.
		if ( metadata != null && metadata != StreamMetadata.empty() )
		{
			String separator = System.getProperty( "line.separator" );
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append( getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( separator )
					.append( getString( R.string.metadata_current_listeners, Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) ).append( separator )
					.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) ) ).append( separator )
					.append( getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) ) ).append( separator )
					.append( getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) ) )
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's place in it. Both
	 * callers assign the field to newPlaylist first, so matches compares the service list with the
	 * new one. A service playing an unrelated playlist is left alone. Otherwise the current index
	 * is carried over and the player state is copied before the service takes the new list.
	 */
	private void syncPlaylistWithService( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if ( audioPlaylist != null )
			{
				Playlist.prepare();
				if ( !audioPlaylist.matches( playlist ) )
				{
					if ( !audioPlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}

					// If the currently playing item is not in the new list yet, then match its url
					int currentIndex = audioPlaylist.getCurrentIndex();
					// For example, the service is at index 3 but item 3 of the new list differs.
					// indexOf finds the playing item at 5, or failing that indexOfUri does, and 5
					// becomes current. An index still at -1 fails isValidIndex and leaves the
					// cursor where it was.
					if ( ( currentIndex == -1 ) || ( AudioItem.areSame( newPlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) == false ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							currentIndex = newPlaylist.indexOf( currentItem );
							if ( currentIndex == -1 )
							{
								currentIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if ( newPlaylist.isValidIndex( currentIndex ) )
					{
						newPlaylist.setCurrentIndex( currentIndex );
					}
				}
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no playlist, which then simply adopts the new one.
			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon( getShuffleMode() );
		updateRepeatIcon( getRepeatMode() );
	}

	/**
	 * Records the text in statusText even when no title view exists, so it can still be saved and
	 * compared.
	 */
	private void setTrackTitle( String text )
	{
		statusText = text;

		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( text );
		}
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int type )
	{
		int id;
		switch ( type )
		{
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}

			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		String name = getString( id );
		return name;
	}

	/**
	 * Final step of the sound flow. It needs mounted external storage, a playlist and a valid
	 * index. Live streams are refused with a toast, and so is a ringtone on a device without
	 * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone( int index, int type )
	{
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( state ) )
		{
			if ( playlist != null )
			{
				AudioItem item = null;
				if ( playlist.isValidIndex( index ) )
				{
					item = playlist.getItem( index );
				}
				if ( item != null )
				{
					// Disable save for Internet streams
					if ( item.type.isLive() )
					{
						// This option should have been disabled but handle the case when it was not
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
						return;
					}

					// Ringtones can only be set on phones
					if ( !isPhone() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}

					// Builds the ringtone
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type );
					startService( intent );
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Only a reported phone type of NONE counts as not a phone.
	 */
	private boolean isPhone()
	{
		// Without a telephony manager the device is treated as a phone
		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, and saves it under REPEAT_MODE,
	 * which getRepeatMode reads first. Null or empty text skips the toast, as the options menu
	 * calls do.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String text )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}

		// Update the playlist
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		// Update the icon
		updateRepeatIcon( mode );

		// Store the setting
		SharedPreferences preferences = getPlayerPrefs();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( text != null && text.length() > 0 )
		{
			showToast( text );
		}
	}

	/**
	 * OFF shows the plain icon in the secondary color. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both finally tinted with the primary color.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode mode )
	{
		int color;
		ImageView imageView;

		imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( imageView != null )
		{
			switch ( mode )
			{
				case OFF:
				{
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = secondaryColor;
					break;
				}

				case ONE_TRACK:
				{
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = primaryColor;
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					imageView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					color = primaryColor;
					break;
				}

				default:
				{
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			}

			imageView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Sequential is tinted with the secondary color and shuffle with the primary color. The
	 * drawable is replaced only for sequential and for the default case.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode mode )
	{
		int color;
		ImageButton button;

		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( button != null )
		{
			switch ( mode )
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = secondaryColor;
					break;
				}

				case SHUFFLE:
				{
					color = primaryColor;
					break;
				}

				default:
				{
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					button.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			}

			button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * When both buttons exist exactly one is visible. The request counts as playing only while the
	 * service holds this playlist, so playback of another playlist shows the play button.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		playing = ( playing && isPlayingQueue() );
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( playing )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( playing )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Reshuffles this playlist on SHUFFLE. The service's list is reshuffled only when hasSameOrder
	 * reports a different order, or when this activity has no playlist.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String text )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;

			if ( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;
		if ( audioPlaylist != null )
		{
			audioPlaylist.shuffleMode = mode;

			// If the playlist has changed, reshuffle it
			if ( ( mode == Playlist.ShuffleMode.SHUFFLE ) && ( ( playlist == null ) || ( audioPlaylist.hasSameOrder( playlist ) == false ) ) )
			{
				audioPlaylist.shuffle();
			}
		}

		// Update the icon
		updateShuffleIcon( mode );

		// Store the setting
		SharedPreferences preferences = getPlayerPrefs();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				// Saved under PLAYLIST_MODE, the key that getShuffleMode reads.
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( text != null && text.length() > 0 )
		{
			showToast( text );
		}
	}

	/**
	 * Keeps one Toast and replaces its text, so quick repeated taps update the message shown
	 * instead of creating new toasts.
	 */
	private void showToast( String text )
	{
		if ( text != null && text.length() > 0 )
		{
			if ( toast == null )
			{
				// Provide feedback
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Modes live in this named preferences file, separate from getPreferences, which holds the
	 * list position and player state.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences( "pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * The stored preference wins, defaulting to SEQUENTIAL when the key is absent. The playlist's
	 * or service's mode is used only if no preferences object is returned. A stored name that is
	 * not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		// Check preferences setting
		SharedPreferences preferences = getPlayerPrefs();
		if ( preferences != null )
		{
			mode = Playlist.ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		if ( mode == null )
		{
			if ( playlist != null )
			{
				return playlist.shuffleMode;
			}
			else
			{
				if ( audioService != null )
				{
					return audioService.getShuffleMode();
				}
			}

			// Assume a default of no shuffle
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Same order as getShuffleMode: the stored REPEAT_MODE, defaulting to OFF, then the playlist,
	 * then the service.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// Check preferences setting
		SharedPreferences preferences = getPlayerPrefs();
		if ( preferences != null )
		{
			mode = Playlist.RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		if ( mode == null )
		{
			if ( playlist != null )
			{
				return playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				return audioService.getRepeatMode();
			}

			// Assume a default of no repeat
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, scrolls to
	 * the saved position, then consumes any autoplay request once a service is bound.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null )
		{
			return;
		}

		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio177974 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		// Restore the user's place in the list
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null )
		{
			int index = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( index );
			}
		}

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				// && binds tighter than ||, so playback starts when the service is stopped or when
				// it is paused on a different playlist. Paused on this playlist, or playing
				// anything, leaves it alone.
				if ( audioService.isStopped() || audioService.isPaused() && !isCurrent )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending, the method returns without reaching the flag reset below.
				if ( !autoPlayPending )
				{
					return;
				}
				boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !isCurrent )
				{
					playTrack( 0 );
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Moves the playlist cursor. If the adapter has an item at that index and a service is bound,
	 * the service gets this playlist and a play intent for the index. Clearing trackTitleView
	 * makes refreshPlaybackUi rewrite the title. If not yet bound, it binds with the same intent
	 * and returns, and onServiceConnected redraws.
	 */
	private void playTrack( int trackIndex )
	{
		// Change the playlist's current index
		if ( playlist != null )
		{
			playlist.setCurrentIndex( trackIndex );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = ( adapter != null ) ? adapter.getItem( trackIndex ) : null;
		if ( item != null && audioService != null )
		{
			// Set the service's playlist and update its playlist index
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoPlay( false );

			// Start playing
			Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			serviceIntent.putExtra( "pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex );
			startService( serviceIntent );
			trackTitleView = null;

			if ( serviceBound == false )
			{
				// Connect to the service playing the new track
				bindRequested = true;
				bindService( serviceIntent, playerConnection, Context.BIND_AUTO_CREATE );
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Seeds the manager with a playlist built from a builder that carries only this screen's key,
	 * load mode, modes and owner class. It then asks the manager to expand it from the resource
	 * arrays and save the result to the JSON file; the outcome comes back as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void expandPlaylist()
	{
		Intent loadIntent = new Intent( "pro.holy.bible.king.james.Audio177974.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177974_PlaylistManager.class );

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.key = "Audio177974/playlist_513723_552196_177974";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio177974_PlaylistManager.setCurrentPlaylist( builder.build() );

		// We support only one playlist per activity so always use the same file
		loadIntent.putExtra( "pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177974_track_files );
		loadIntent.putExtra( "pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177974_track_titles );
		loadIntent.putExtra( "pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177974_track_descriptions );
		loadIntent.putExtra( "pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177974_track_types );
		loadIntent.putExtra( "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177974_playlist.json" );
		loadIntent.putExtra( "pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( loadIntent );

		// Start the Refresh progress bar
		startRefreshSpinner();
	}

	/**
	 * The manager receives the playlist through its static current-playlist slot, so the slot is
	 * set before the SAVE request is sent.
	 */
	private void savePlaylist()
	{
		// Save the current playlist
		Intent saveIntent = new Intent( "pro.holy.bible.king.james.Audio177974.PlaylistManager.action.SAVE", null, this, Audio177974_PlaylistManager.class );

		// We support only one playlist per activity so always use the same file
		saveIntent.putExtra( "pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177974_playlist.json" );

		// Set the playlist to be saved
		Audio177974_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	/**
	 * Stores the first fully visible row, for refreshPlaylistView to scroll back to, plus the
	 * playlist's player state and current index.
	 */
	private void savePlaybackState()
	{
		if ( layoutManager != null )
		{
			// Save the index of the first visible item to retain the user's place
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when no row is fully visible, is stored as 0.
			if ( firstPosition == RecyclerView.NO_POSITION )
			{
				firstPosition = 0;
			}

			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", firstPosition );

					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Redraws the seek bar, times, title and buttons. When the service holds this playlist it
	 * shows the track's duration and position, starts once-a-second polling if playing, and
	 * installs a seek listener. Otherwise it disables the bar, shows 0:00 and the no_track title,
	 * stops the blink and redraws the list.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );

		if ( seekBar != null )
		{
			if ( ( audioService != null ) && isPlayingQueue() )
			{
				seekBar.setEnabled( true );

				// Get the total duration and set up the progress slider
				if ( audioService.hasTrack() )
				{
					seekBar.setMax( audioService.getDuration() );

					// Display the current track,
					// unless we're performing a track change operation
					if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int timeMs = audioService.getPosition();
					String timeText;
					if ( timeMs != -1 )
					{
						seekBar.setProgress( timeMs );
						timeText = TimeFormat.format( timeMs );
					}
					else
					{
						seekBar.setProgress( 0 );
						timeText = "0:00";
					}
					setCurrentTimeText( timeText );

					timeMs = audioService.getDuration();
					setTotalTimeText( timeMs != -1 ? TimeFormat.format( timeMs ) : "0:00" );

					// Post a periodic progress update
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// Listen for seek bar changes
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged( SeekBar seekBar1, int progress, boolean fromUser )
					{
						// Handler for change events on position slider
						if ( fromUser && ( audioService != null ) )
						{
							if ( isPlayingQueue() )
							{
								audioService.seekTo( progress );
							}
							setCurrentTimeText( TimeFormat.format( progress ) );
						}
					}

					@Override
					public final void onStartTrackingTouch( SeekBar seekBar1 )
					{
					}

					@Override
					public final void onStopTrackingTouch( SeekBar seekBar1 )
					{
					}
				} );

				updatePlayPauseButtons( audioService.isPlaying() );
				return;
			}

			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );

			stopTitleBlink();

			// So the playing states get updated (e.g. No Track vs. currently playing)
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Formats the title, then artist, album and year in parentheses, comma separated with empty
	 * ones skipped, then appends the URI if the item is shareable. Without a title the URI alone
	 * is used. For example, title "T", artist "A", no album and year "Y" give "T (A, Y)". The
	 * result always passes through the listening_to string, even when empty.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String message = "";
		if ( item != null )
		{
			String value = item.title;
			if ( value != null && value.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );

				if ( hasArtist || hasAlbum || hasYear )
				{
					value += " (";
					if ( hasArtist )
					{
						value += artist;
						if ( hasAlbum )
						{
							value += ", " + album;
						}
						if ( hasYear )
						{
							value += ", " + year;
						}
					}
					else
					{
						if ( hasAlbum )
						{
							value += album;
							if ( hasYear )
							{
								value += ", " + year;
							}
						}
						else if ( hasYear )
						{
							value += year;
						}
					}
					value += ")";
				}

				if ( item.isShareable() )
				{
					if ( value.length() > 0 )
					{
						value += " ";
					}

					value += item.uri;
				}

				message = value;
			}
			else
			{
				String url = item.uri;
				if ( url != null && url.length() > 0 )
				{
					message = item.uri;
				}
			}
		}

		message = getString( R.string.listening_to, message );

		return message;
	}
}
