/*
 * Runs one screen of the app that lists a fixed audio playlist and drives playback through a bound
 * AudioService, with a bound AudioCacheService tracking downloads. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it; the
 * manager hands the result back through a static slot and a local broadcast that
 * PlaylistManagerReceiver applies. onStart binds both services and registers the local receivers,
 * and onStop saves, unbinds and unregisters them again, so the services and receivers are only
 * wired up between those two calls. Playback commands go to the service as startService intents,
 * and state changes come back as broadcasts that update the seek bar, buttons and title. Shuffle
 * and repeat modes live in shared preferences and are reapplied to every new playlist.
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
 * Acts as the click target for the transport buttons and as the adapter's row-click and
 * context-menu callback, so all user actions on the list and the control bar end up in methods of
 * this class.
 */
public class Audio178010 extends AndromoActivity
						   implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
						   PlaylistAdapter.ItemClickListener {

	// Ads
	private static boolean showAds = true;
	// A technique to have the same static field among all the activities.
	private static AdHelper adHelper = new AdHelper();
	
	// Colors
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle; updateSeekBar and the receivers compare it with the
	 * no_track string to decide whether the title may be overwritten, and it is saved across
	 * rotation.
	 */
	private String statusText;

	// Services and receivers
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache service connection completes and cleared on disconnect or in onStop;
     * onStart binds again only while it is false.
     */
    private boolean cacheConnected;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
    /**
     * Started from the cache service connection and cancelled in onStop, so a sync never outlives
     * the bound cache service.
     */
    private CacheSyncTask cacheTask;
    
    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; read from the dialog's scroll view in
     * onSaveInstanceState and reapplied by onPrepareDialog after the dialog is rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Filled by showTrackInfo or by the asset fallback in onPrepareDialog; a null or empty value
     * hides that section of the info dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog; set before showDialog(3),
     * cleared when the result arrives or the load is cancelled, and saved so a rotation mid-load
     * is noticed in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * onTrackInfoLoaded clears it.
     */
    TrackInfoTask loadTask;
    /**
     * Compared by isNewBadHtml against a stream uri to decide between fetching stream metadata and
     * using empty metadata; it is carried across rotation in the saved state.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the resource tracks need the playlist manager to expand them; it picks the LOAD
     * path in onCreate and makes onStop save the playlist.
     */
    private boolean playlistExpandable;
	/**
	 * When set, the first track starts once both the service and the playlist are ready;
	 * refreshList and the service connection clear it after acting.
	 */
	private boolean refreshPending;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; without it onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; the dialog's OK and cancel listeners clear it, and it is
     * saved so the dialog contents can be refilled after rotation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest cacheServiceConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    
    // State
	int displayIndex = -1;
	/**
	 * Ringtone request kept across the permission or settings round trip: 1 ringtone, 2
	 * notification, 3 alarm, matching the context menu group ids; -1 in both fields means nothing
	 * is pending.
	 */
	private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
	/**
	 * Replaced in applyThemeColors by the controls color or the toolbar theme's primary text
	 * color; the shuffle and repeat indicators use it for an active mode.
	 */
	private int accentColor = -536870913;
	private int toolbarColor = -536870913;
	/**
	 * bindPending stops onStart and playTrack from binding a second time while a bind is in
	 * flight; onStop clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	
	// Features supported on this device
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShare = true;

	// Current time blinking while paused
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity, so runnables posted to it from task callbacks run on the thread
	 * that created the activity and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	// Auto-play track index
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// The binder exposes the service through a reference whose get() can yield null, which
			// is why every use of audioService below checks it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A service already paused on this playlist resumes the blinking current-time display
			// that marks the paused state.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds this same playlist, the activity adopts the service's
			// instance so current index and order match what is playing; if the service holds none
			// or an empty one, it receives ours; a different non-empty service playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A track asked for by the launching intent takes priority over a plain pending
				// refresh, which starts at track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Only the flag changes; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheConnected = true;
			// Switches the cache service to the shared cache file and merges this screen's own
			// cache file into it before the sync task reads the entries.
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio178010_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio178010.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheConnected = false;
			cacheServiceConnection = null;
		}
	};

	// Toggles the current time visibility while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {

			// Each tick flips blinkVisible after applying it, so the current time alternates
			// between shown and hidden while paused.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
    // !!!!!!!!!!!!!!!!!
    // Misc methods
    // !!!!!!!!!!!!!!!!!
    
	private String buildNowPlayingText(AudioItem item) {

		// Builds "title (album, artist, year)" using only the non-empty parts, then appends the
		// uri for shareable items. Example: title "Song", album empty, artist "Choir", year "1999"
		// gives "Song (Choir, 1999)". An item with no title falls back to its uri, and a null item
		// leaves the text empty; the result is always wrapped in the listening_to string.
		String format = "";
		
		if (item != null) {
	        String title = item.title;
	    	if (title != null && title.length() > 0) {

				// Build the format
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showedDetails = false;
				if ((album != null && album.length() > 0) ||
					(artist != null && artist.length() > 0) ||
					(year != null && year.length() > 0)) {
					format = title + " (";
					showedDetails = true;
				} else {
					format = title;
				}
				if (album != null && album.length() > 0) {
					format += album;
					if (artist != null && artist.length() > 0) {
						format += ", " + artist;
					}
					if (year != null && year.length() > 0) {
						format += ", " + year;
					}
				} else if (artist != null && artist.length() > 0) {
					format += artist;
					if (year != null && year.length() > 0) {
						format += ", " + year;
					}
				} else if (year != null && year.length() > 0) {
					format += year;
				}
				if (showedDetails) format += ")";

				// Append url for streams
				if (item.isShareable()) {
					if (format.length() > 0) format += " ";
					format += item.uri;
				}
	    	} else if (item.uri != null && item.uri.length() > 0) {
	    		format = item.uri;
	    	}
		}

		return getString(R.string.listening_to, format);
	}

	/**
	 * Yes and No share one listener, which tells them apart by the button id it receives;
	 * dismissing with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String msg,
		                           DialogInterface.OnClickListener listener,
		                           DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new
				AlertDialog.Builder(this);
		builder.setMessage(msg)
			   .setPositiveButton(android.R.string.yes, listener)
			   .setNegativeButton(android.R.string.no, listener)
			   .setOnCancelListener(cancelListener);

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Clears the task fields at once, then posts the dialog swap to the handler: the progress
	 * dialog (id 3) is removed before the filled info dialog (id 2) is shown, and the scroll
	 * offset is reset for the new content.
	 */
	void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
		
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					// Dismiss progress dialog
					removeDialog(3);
					
					// Show the track info
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// Log it
					String name = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logEvent("Audio", "Show Track Info", name);
				}

			});
		}
	}
	
	/**
	 * The SHUFFLE case only recolors the button and keeps whatever drawable it already shows; the
	 * other modes reset the icon and use the toolbar color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		
		ImageButton button;

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			
			case SEQUENTIAL:
				button.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Updates the activity's playlist and the service's playlist, then the indicator, then
	 * persists the mode name under PLAYLIST_MODE where loadShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		// Set the mode in the playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// Set the mode in the service playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// After the local list was reshuffled, the service list is shuffled only when
				// hasSameOrder reports that its order differs, so one shared order is not shuffled
				// twice.
				boolean sameOrder = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		// Update indicator
		updateShuffleIndicator(mode);
		
		// Persist shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the toolbar color; ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the
	 * plain icon but takes the accent color, so the color tells OFF and ALL_TRACKS apart.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		
		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (imageView != null) {
			switch (mode) {
			
			case OFF:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default: // Make sure there is an icon
				imageView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * The mode goes to the service first, so the running player follows it, then to the local
	 * playlist, and is persisted under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		// Persist repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		
		// Ensure the right buttons are visible
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * True for any non-null url that differs from lastBadHtml; with lastBadHtml still null, every
	 * non-null url counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		
		return url != null && !url.equals(lastBadHtml);

	}

	/**
	 * Asks the cache service for the local path of a uri and checks the file on disk; false
	 * without a bound cache service or with an empty path.
	 */
	private boolean cachedFileExists(String path) {

		return cacheService != null && path != null && path.length() > 0 &&
			   new File(cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * The ringtone type doubles as the permission request code, so onRequestPermissionsResult can
	 * tell which sound to set; the position waits in pendingPosition. With storage permission
	 * already granted, the sound is set at once and the pending pair is cleared.
	 */
	private void requestRingtonePermission(int type, int position) {
		
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.
				checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale, the request is only made after the user agrees in
			// the dialog; No or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio178010.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingType);
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingPosition = -1;
									break;
								}
							}

						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								
								pendingType = -1;
								pendingPosition = -1;
							}
							
						});
			} else {
				ActivityCompat.requestPermissions(Audio178010.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}

		} else {
			switch (type) {
			
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}

	}

	/**
	 * Empty text is ignored, so callers may pass a null message to skip the toast.
	 */
	private void showToast(String text) {

		if (text == null || text.length() == 0) return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	/**
	 * Opens the system screen that grants write-settings access for this package; the answer comes
	 * back in onActivityResult under request code 50, which then moves on to the storage
	 * permission step.
	 */
	private void requestWriteSettings(int type, int position) {

		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
										int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
							startActivityForResult(intent, 50);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						
						pendingType = -1;
						pendingPosition = -1;
					}
					
				});
	}

	/**
	 * The view is looked up lazily and cached; onStop leaves it cached, unlike the title and seek
	 * bar references.
	 */
	private void setTotalTimeText(String text) {
		
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}

	}
	
	/**
	 * A controlsColor of -1 means no explicit color, so the accent comes from the primary text
	 * color of the toolbar theme; the toolbar color is then derived from the accent through the
	 * same theme and used for the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int controlsColor) {

		// Accent color
		if (controlsColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor =
						ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			accentColor = controlsColor;
		}
		toolbarColor = accentColor;
		int resId = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, resId), accentColor);
		}

		// Play button
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
       	// Current time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
           	textView.setTextColor(accentColor);
        }
        
        // Previous track
        button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
        // Next track
        button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle indicator
        button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
        // Repeat indicator
        button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
           	textView.setTextColor(accentColor);
        }

	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist and a valid item exist, the
	 * item is not a live stream and, for a ringtone, that the device has telephony; each failure
	 * shows a toast and returns. The work is then handed to SetRingtoneService with the item,
	 * folder and type.
	 */
	private void setAsRingtone(int selectedIndex, int ringtoneType) {
		
		// Sanity checks
		if (!Environment.MEDIA_MOUNTED.
				equals(Environment.getExternalStorageState())) {
			String text = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(selectedIndex)) {
			item = playlist.getItem(selectedIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLive()) {
			String text = getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		// A ringtone makes no sense on a device without a phone radio, while notification and
		// alarm sounds are still allowed there.
		if (!hasTelephony() &&
			ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			
			String text = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		
		// Call the service
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void setCurrentTimeText(String text) {
    	
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Records the chosen index in the playlist even when nothing can be played, then needs both an
	 * adapter item and a bound service. The playlist is handed to the service before the PLAY
	 * intent carrying the index is sent. Requires recyclerView to be set, which onCreate does.
	 */
	private void playTrack(int index) {
		
		// Update association with playlist
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item == null || audioService == null) {
			return;
		}
	
		// Compose PLAY intent
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(),
				   				   null,
				   				   this,
				   				   audioService.getClass());
		intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
		
		// Send PLAY intent
		startService(intent);
		// Dropping the cached title view makes the next setTrackTitle look it up again.
		trackTitleView = null;
		
		// An unbound activity binds with the same intent so the seek bar can follow the new track
		// once the connection callback runs; when already bound the seek bar is refreshed now.
		if (!serviceBound) {
			bindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Stores the text in statusText even when the view cannot be found, so it survives until the
	 * next save.
	 */
	private void setTrackTitle(String title) {
    	
		statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws, so callers must
	 * pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Lower-cases the activity type and appends "_event", giving "audio_event".
	 */
	private static String getLogEventName() {

		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * The playlist template is placed in the manager's static slot before the EXPAND intent is
	 * sent, because the manager builds from that slot; the intent carries the resource array ids
	 * and the file to save to. The manager answers with a PLAYLIST_EXPANDED or ERROR broadcast,
	 * which stops the animation started here.
	 */
	private void startPlaylistExpand() {

		// Compose EXPAND intent
		Intent intent = new Intent("pro.holy.bible.king.james.Audio178010.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio178010_PlaylistManager.class);

		// Build playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio178010/playlist_513723_552196_178010";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio178010_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio178010_track_files);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio178010_track_titles);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio178010_track_descriptions);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio178010_track_types);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
				"Audio178010_playlist.json");

		// Request playlist expand
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
			
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. A pending auto-play only starts when the service is stopped, or
	 * paused on a different playlist, so it never interrupts playback already in progress.
	 */
	private void refreshList() {
		
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			// Create the adapter
			recyclerView.setAdapter(new PlaylistAdapter(this,
													   this,
													   this,
													   playlist,
													   R.layout.audio_list_row_audio178010));
			
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		
		// Update list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
		
		// Handle a pending auto-play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean isSameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsServicePlaylist)) {
					playTrack(0);
				}
			} else return;
			refreshPending = false;
		}

	}

	/**
	 * Shuffle and repeat modes are stored in this named file rather than in the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		
		return getSharedPreferences("pro.holy.bible.king.james.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Also looks the seek bar up if onStop cleared the reference.
	 */
	private void resetProgressDisplay() {

    	if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
    	if (seekBar != null) seekBar.setProgress(0);
    	setCurrentTimeText("0:00");

	}

	/**
	 * Enum.valueOf never returns null and throws on an unknown stored name, so the fallbacks below
	 * only run if getPrefs returned null; the default stored value is OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
	
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else { // Repeat is off by default
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as loadRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else { // Shuffle is sequential by default
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current track, in this activity's own preferences; refreshList reads
	 * listIndex back.
	 */
	private void savePlaylistState() {
		
		if (layoutManager == null) return;
		
        // Persist list position
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
	        	editor.commit();
	        }
        }

	}

	/**
	 * Starting the timer makes the runnable in blinkTimer toggle the current time's visibility on
	 * each tick.
	 */
	private void startBlinking() {

		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Guard used before acting on service state or broadcasts: true only when both exist and the
	 * service holds a playlist that isSamePlaylist accepts as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		
		return audioService != null && playlist != null &&
		 	   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no special grant exists, so writing system settings is treated as allowed.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only a reported PHONE_TYPE_NONE
	 * counts as no phone.
	 */
	private boolean hasTelephony() {

		TelephonyManager telephony = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows the progress spinner; without the item yet,
	 * the request is remembered in progressPending.
	 */
	private void startRefreshAnimation() {
		
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}

	}

	/**
	 * Both modes are reread from preferences rather than from the playlist, so the indicators show
	 * the persisted choice.
	 */
	private void updateIndicators() {

		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}
	
	/**
	 * Clears progressPending even without a menu item, so a later menu creation does not restart
	 * the spinner.
	 */
	private void stopRefreshAnimation() {

		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	// Hands the new playlist to the service, keeping the current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {

		// If the service's current playlist does not match the activity's and is not the same
		// playlist as the new one, the method returns without handing anything over. Otherwise it
		// keeps the playing track selected: it tries the old index, then the playing item itself,
		// then its uri. Example: old index 3, but the new list has an item inserted before it; the
		// item at 3 differs, indexOf finds the playing track at 4, and index 4 becomes current.
		if (audioService == null || newPlaylist == null) return;

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.prepare();
			if (!oldPlaylist.matches(playlist)) {
				if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index = oldPlaylist.getCurrentIndex();
				if (index == -1 ||
					!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						index = newPlaylist.indexOf(track);
						if (index == -1) {
							index = newPlaylist.indexOfUri(track.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new playlist takes the service's playback state so the list rows show the right
			// play or pause state.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}
	
    // !!!!!!!!!!!!!!!!!!!!!!!!!
    // Player methods
    // !!!!!!!!!!!!!!!!!!!!!!!!!
    
    private void updateSeekBar() {
    	
    	// Looked up on every call, since onStop clears the cached reference. Only when the service
    	// plays this playlist is the bar enabled and filled from the service's duration and
    	// position; otherwise everything resets to "0:00" and the no_track title.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null && isPlayingThisPlaylist()) {
    			seekBar.setEnabled(true);
    			if (audioService.hasTrack()) {
        			seekBar.setMax(audioService.getDuration());
    				// The service's now-playing text only replaces a missing view, missing text or
    				// the no_track placeholder, so a message already on screen is kept.
    				if (trackTitleView == null || statusText == null ||
    					statusText.equals(getString(R.string.no_track))) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}
        			
        			int seekPosition = audioService.getPosition();
        			String time;
        			// A position of -1 means the service has none, so the bar and clock show the
        			// start.
        			if (seekPosition != -1) {
        				seekBar.setProgress(seekPosition);
        				time = TimeFormat.format(seekPosition);
        			} else {
        				seekBar.setProgress(0);
        				time = "0:00";
        			}
        			setCurrentTimeText(time);

        	    	int duration = audioService.getDuration();
        			if (duration != -1) {
        				time = TimeFormat.format(duration);
            		} else {
                		time = "0:00";
            		}
        			setTotalTimeText(time);
            					
        			// Progress polling starts only while playing; progressRunnable keeps
        			// rescheduling itself once a second until playback stops.
        			if (audioService.isPlaying()) {
        				seekBar.postDelayed(progressRunnable, 1000L);
        			}
        			
    			} else {
    				seekBar.setProgress(0);
    			}
            	// The listener is attached on every call; only user drags seek, and only while the
            	// service plays this playlist, but the clock follows the drag either way.
            	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            		
            		@Override
    	    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	    			
    	    			// Seek within current track
    	    			if (fromUser && audioService != null) {
    	    				if (isPlayingThisPlaylist()) {
    	    					audioService.seekTo(progress);
    	    				}
    	    				String time = TimeFormat.format(progress);
    	    				setCurrentTimeText(time);
    	    			}
    	    		}
    	    		
            		@Override
    	    		public void onStartTrackingTouch(SeekBar seekBar) {}
    	    		
            		@Override
    	    		public void onStopTrackingTouch(SeekBar seekBar) {}

    	    	});
    			
    			// Update button state
    			boolean isPlaying = audioService.isPlaying();
    			updatePlayPauseButtons(isPlaying);
    			
    		} else {
    			seekBar.setEnabled(false);
    			seekBar.setProgress(0);
    			// Handle button state
    			updatePlayPauseButtons(false);
    			setCurrentTimeText("0:00");
    			setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
    	    	stopBlinking();
    	    	
    	    	// The list is redrawn so rows drop any playing mark when the service no longer
    	    	// plays this playlist.
    	    	RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}

    		}
    	}
    }
    
    /**
     * Like startPlaylistExpand, the playlist goes into the manager's static slot first and the
     * SAVE intent only names the file to write.
     */
    private void savePlaylist() {
    	
		// Compose SAVE intent
		Intent intent = new Intent("pro.holy.bible.king.james.Audio178010.PlaylistManager.action.SAVE",
								   null,
								   this,
								   Audio178010_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
				"Audio178010_playlist.json");
		
		// Send the current playlist to be saved
		Audio178010_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    
    }
    
    private void stopBlinking() {
    	
    	// Without a current-time view nothing is stopped; otherwise the view is forced visible so
    	// it is not left hidden mid-blink.
    	if (blinkTimer != null && currentTimeView != null) {
    		blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Reads the position each second while playing and reschedules itself only while the service
     * still reports playing; a -1 position is passed straight to setProgress, which ProgressBar
     * clamps to its lower bound.
     */
    private Runnable progressRunnable = new Runnable() {
    	
    	@Override
    	public void run() {
    		
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
		   			if (seekPosition != -1) {
		   				seekBar.setProgress(seekPosition);
						String time = TimeFormat.format(seekPosition);
						setCurrentTimeText(time);
		   			} else {
   						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
		   			}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	// !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
	// Playlist adapter callbacks
	// !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		
		// Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the row index, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(index)) return;
				
		// Put titles as menu headers
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6,
					 index, 
					 Menu.NONE, // Order
					 R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Conditionally add context menu items depending on device capabilities
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1,
					 index, 
					 Menu.NONE, 
					 R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2,
				 	 index, 
				 	 Menu.NONE, 
				 	 R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3,
				 	 index, 
				 	 Menu.NONE, 
				 	 R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, // GroupId 
				 	 index, 
				 	 Menu.NONE, 
				 	 R.string.audio_context_menu_share);
		}

	}

	@Override
	public final void onItemClick(int index) {

		// Negative indexes from the adapter are ignored.
		if (index < 0) return;

		playTrack(index);
		getLogEventName();
		getString(R.string.Audio178010_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio178010");
	}
   
	// !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
    // AndromoActivity methods
    // !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {

    	// A background color of -1 leaves the control bar as it is; the foreground color is passed
    	// on to applyThemeColors, where -1 means use the theme.
    	if (backgroundColor != -1) {
    		controlsColor = backgroundColor;
    		LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
    		if (layout != null) {
    			layout.setBackgroundColor(controlsColor);
    		}
    	}
    	applyThemeColors(foregroundColor);
    }
    
    @Override
    public final String[] getActivityClasses() {
    	
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityType() {
    	
    	return "Audio";
    }
    
    @Override
    protected final String getActivityTitle() {
    	
    	return getString(R.string.Audio178010_activity_title);
    }
    
    @Override
    protected final boolean shouldShowAds() {

    	return adHelper.isEnabled(this, "none");
    }

    @Override
	protected final void setContentLayout() {
       	
    	setContentView(R.layout.audio_main);
    }

    @Override
	public final void loadAds() {

		super.loadAds();

		findViewById(R.id.contentAdLayout);
		AdManager.load();

	}
    
    // !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
    // Activity methods
    // !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
   		// Inflates the control bar, wires the buttons, restores dialog and status state, then
   		// either builds the playlist from resources or asks the playlist manager to load it, and
   		// finally applies theme colors.
   		super.onCreate(savedInstanceState);

   		// Create the local broadcast manager
   		broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create custom action bar
   		setActivityTitle(R.string.Audio178010_activity_title);
   		
   		// Setup music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub holds the control bar layout; clearing the inflated id keeps the stub's own id
		// on the inflated view so later findViewById(R.id.music_controls) calls still find it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Set play button listener
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		// Set pause button listener
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Set prev button listener
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set next button listener
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set shuffle indicator listener
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set repeat indicator listener
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

    	// Get widget that will contain the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    
	    // Use this setting to improve performance if you know that changes
	    // in content do not change the layout size of the RecyclerView
	    recyclerView.setHasFixedSize(true);

	    // Use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
		
    	// Restore any state
		boolean gettingTrackInfo = false;
    	// A track info dialog that was open or still loading counts as getting track info, which
    	// later disables the cached-playlist age limit.
    	if (savedInstanceState != null) {
    		
    		// Restore track info and trackInfoDialog state
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		gettingTrackInfo = showingTrackInfo;
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    		if (pendingItem != null) gettingTrackInfo = true;
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		
    		// Restore other state
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

    	// Get dispatched track index and other extra keys
		Intent intent = getIntent();
		// The launch extras are only read on a fresh start, so a rotation does not replay the
		// auto-play track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	intent.getBooleanExtra("fromNotification", false);
		}
		
		refreshPending = false;
		
		// Restore the playlist or get a new one
	   	if (!Audio178010_PlaylistManager.isLoading(this)) {
	    	// Determine if the playlist is expandable
	    	playlistExpandable = Playlist.isExpandable(this,
				   			 R.array.Audio178010_track_types,
				   			 R.array.Audio178010_track_files);
	    	if (playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist file younger than 86400000 ms (one day) may be reused; with
				// the track info dialog involved the age limit is 0.
				long maxage =
						!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

				// Compose LOAD intent
				Intent loadIntent =
						new Intent("pro.holy.bible.king.james.Audio178010.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Audio178010_PlaylistManager.class);
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME",
						"Audio178010_playlist.json");
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
				startService(loadIntent);
			
	    	} else {
	    		
				// Create default playlist using given resources
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);
				builder.key = "Audio178010/playlist_513723_552196_178010";
				Playlist.PlaylistExpander resourceBuilder = builder
	    				.fromResources(this,
	    							   R.array.Audio178010_track_files,
	    							   R.array.Audio178010_track_titles,
	    							   R.array.Audio178010_track_descriptions,
	    							   R.array.Audio178010_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
	    		// Resource playlists need no manager round trip, so the list is shown right away.
	    		playlist = resourceBuilder.build();

	        	// Refresh playlist view
	        	refreshList();
	        	
	    	}
	   		
	   	} else {
	   		// A playlist manager may still be working
		   	if (savedInstanceState == null) {
		    	// After a rotation these flags come from the saved state instead.
		    	playlistExpandable = Playlist.isExpandable(this,
					   			 R.array.Audio178010_track_types,
					   			 R.array.Audio178010_track_files);
		    	needRefreshAction = playlistExpandable;
		   	}
	   		
	   		// A manager still expanding means the refresh spinner should keep turning.
	   		if (Audio178010_PlaylistManager.isExpanding(this)) {
	   			startRefreshAnimation();
	   		}
	   		
	   	}
		
    	// Volume keys control the music stream
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	// Show any top banner ad
		findViewById(R.id.contentAdLayout);
		AdManager.load();

		// Save current rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// Get and apply theme colors
		applyThemeColors(-1);
		
	}  

    @Override
    protected void onDestroy() {
    	
    	// The load task is cancelled so its callback cannot post dialogs into a destroyed
    	// activity.
    	if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
    	pendingItem = null;
    	audioService = null;
    	
    	super.onDestroy();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 50 returns from the write-settings screen; with access granted, the
		// remembered ringtone request moves on to the storage permission step, otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestRingtonePermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
	public void onBackPressed() {
    	
    	super.onBackPressed();
    }
    
    /**
     * Play, pause and stop need a bound service; prev and next talk to the service only while it
     * plays this playlist and otherwise just move the local selection. The indicators toggle the
     * persisted modes.
     */
    @Override
	public void onClick(View view) {
    	
    	if (view == null) return;
    	
    	int viewId = view.getId();
		
    	if (viewId == R.id.play) {
		// Start or resume playback
	    	if (audioService != null) {
				// The current playlist is handed over first so the index sent with PLAY refers to
				// it; without a playlist, track 0 is sent.
				audioService.setPlaylist(playlist);
	    		audioService.startIndex = 0;
	    		
				// Compose PLAY intent
				Intent intent = new Intent(audioService.getPlayAction(),
									       null,
					                       this,
					                       audioService.getClass());
		    	
				// Add track index
				intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				
				// Add player type
				intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
		        
				// Start the player
				startService(intent);
	        	
	        	getLogEventName();
	        	getString(R.string.Audio178010_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio178010");
			}
	    	
    	} else if (viewId == R.id.pause) {
		// Pause playback
	    	
	    	if (audioService != null) {
	    		
				// Compose PAUSE intent
				Intent intent = new Intent(audioService.getPauseAction(),
									       null,
					                       this,
					                       audioService.getClass());
	
				// Start the player
				startService(intent);
			}
    	
    	} else if (viewId == R.id.stop) {
    		// Stop playback
    		if (audioService != null) {
	    		// Compose STOP intent
	    		Intent intent = new Intent(audioService.getStopAction(),
	    								   null,
	    								   this,
	    								   audioService.getClass());
	        
	    		// Stop the player
	    		startService(intent);
    		}
    	} else if (viewId == R.id.prev) {
    		// Play previous track
    		if (isPlayingThisPlaylist()) {
    			// Compose PREV intent
	    		Intent intent = new Intent(audioService.getPreviousAction(),
	    								   null,
	    								   this,
	    								   audioService.getClass());
	        
	    		// Play the previous track
	    		startService(intent);
            } else {
                // Not playing this playlist, so only the selected row moves; the list is redrawn
                // to show it.
                if (playlist != null) {
                	playlist.previous();
                	
                	RecyclerView.Adapter a = recyclerView.getAdapter();
    				if (a != null) {
    					a.notifyDataSetChanged();
    				}
    				
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
    	
    	} else if (viewId == R.id.next) {
    		// Play next track
    		if (isPlayingThisPlaylist()) {
    			// Compose NEXT intent
	    		Intent intent = new Intent(audioService.getNextAction(),
	    								   null,
	    								   this,
	    								   audioService.getClass());
	        
	    		// Play the next track
	    		startService(intent);
            } else {
                if (playlist != null) {
                	playlist.advance(Playlist.AdvanceReason.MANUAL);

                	RecyclerView.Adapter a = recyclerView.getAdapter();
    				if (a != null) {
    					a.notifyDataSetChanged();
    				}
    				
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
    	} else if (viewId == R.id.indicator_shuffle) {
    		
    		// Two-state toggle based on the persisted mode, not on the playlist field.
    		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
    						   getString(R.string.audio_shuffle_is_on));
    		} else {
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
    					       getString(R.string.audio_shuffle_is_off));
    		}
    	
    	} else if (viewId == R.id.indicator_repeat) {
    		
    		// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, using the stored mode
    		// as the starting point.
    		Playlist.RepeatMode repeatMode = loadRepeatMode();
    		switch (repeatMode) {
    		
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The item id carries the row index, so -1 means the item did not come from a playlist row
		// and goes to the base class.
		int actionLocation = item.getItemId();
		if (actionLocation == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		AudioItem audioItem;

		switch (item.getGroupId()) {
		
		// Only records the item and opens the progress dialog; onPrepareDialog for id 3 starts the
		// actual load.
		case 6: // Track info
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(actionLocation);
				if (trackItem != null) {
					trackItem.type.isLive();
					pendingItem = trackItem;
					showDialog(3);
				}
			}
			break;

		case 1: // Ringtone
			
			if (!ringtoneAllowed) break;
			
			// Write-settings access is asked for first; once present, the storage permission step
			// follows.
			if (canWriteSettings()) {
				requestRingtonePermission(1, actionLocation);
			} else {
				requestWriteSettings(1, actionLocation);
			}
			break;
		
		case 2: // Notification sound
			
			if (!notificationAllowed) break;
			
			if (canWriteSettings()) {
				requestRingtonePermission(2, actionLocation);
			} else {
				requestWriteSettings(2, actionLocation);
			}
			break;

		case 3: // Alarm sound
			
			if (!alarmAllowed) break;
			
			if (canWriteSettings()) {
				requestRingtonePermission(3, actionLocation);
			} else {
				requestWriteSettings(3, actionLocation);
			}
			break;

		// The now-playing text of the pressed row becomes a plain-text share intent; failures show
		// a toast and send nothing.
		case 4: // Share
			
			if (!shareAllowed) break;
			
			intent = null;
			if (playlist != null) {
				audioItem = playlist.getItem(actionLocation);
				if (audioItem != null) {
	    			String format = buildNowPlayingText(audioItem);
	    			if (format.length() == 0) {
	    				format = getString(R.string.listening_to,
	    						DisplayNames.getName(this, displayIndex));
	    			}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, format);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (intent != null) {
				startActivity(intent);
			}
			break;
		
		// Builds a pending PLAY intent for the audio service that carries the index, playlist id
		// and a pending intent to reload the playlist, then asks the cache service to download and
		// run it; without a bound cache service the same request goes out as a DOWNLOAD intent.
		// Two RequestCodes.next() values keep the two PendingIntents distinct.
		case 11: // Download and play
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(actionLocation);
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
					int requestCode = RequestCodes.next();
					Playlist trackPlaylist = playlist;
			    	String title = trackItem.title;
					
					// Compose AUDIO_SERVICE PLAY intent
					Intent serviceIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY",
										  			  null,
										  			  this,
										  			  AudioService.class);
					
			    	// Add track index
					serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", actionLocation);
					
			    	// Add player type
					serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					
					// Add playlist
					if (trackPlaylist != null) {
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", trackPlaylist.id);
					}
					serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
							Audio178010_PlaylistManager.getActionPrefix());
					
			    	// Add title if not null
			    	if (title != null && !title.isEmpty()) {
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
			    	}
					
					// Add intent to load the playlist
					Intent loadPlaylistIntent =
							Audio178010_PlaylistManager.createLoadIntent(
									this,
									"Audio178010_playlist.json");
					PendingIntent loadPlaylistPendingIntent =
							PendingIntent.getService(this, RequestCodes.next(),
									loadPlaylistIntent, 0);
					serviceIntent.putExtra(
							"pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
					
					// Compose service pending intent for AUDIO_SERVICE
					PendingIntent pendingIntent =
							PendingIntent.getService(this,
									requestCode,
									serviceIntent,
									0);
					// Without a pending intent the download would have nothing to start, so the
					// action stops with a toast.
					if (pendingIntent == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						break;
					}
					if (cacheService != null) {
						cacheService.download(trackItem.uri, false, true, pendingIntent);
					} else {
						intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
						
						// Add the url
						intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", trackItem.uri);
						
						// Add autoplay flag
						intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
						intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
						
						// Send DOWNLOAD intent
					    startService(intent);
					}
					getLogEventName();
					getString(R.string.Audio178010_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio178010");
				}
			}
			break;
		
		// Downloads without autoplay, through the bound cache service when possible and otherwise
		// by a DOWNLOAD intent.
		case 12: // Download
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(actionLocation);
				if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.downloadFile(trackItem.uri);
					} else {
						// Compose DOWNLOAD intent
						intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
						
						// Add the url
						intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", trackItem.uri);
						
						// Add autoplay flag
						intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
						
						// Send DOWNLOAD intent
						startService(intent);
					}
				}
			}
			break;
	
		// Cancelling needs the bound cache service; there is no intent fallback.
		case 13: // Cancel download
			if (playlist != null && cacheService != null) {
				AudioItem trackItem = playlist.getItem(actionLocation);
				if (trackItem != null) {
					cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
	
		case 14:
		case 15: // Play
			playTrack(actionLocation);
			getLogEventName();
			getString(R.string.Audio178010_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio178010");
			break;
		
		// Pause and stop act only on the row that is the current track of the playlist the service
		// is playing.
		case 16: // Pause
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(actionLocation)) {

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
				startService(intent);
			}
			break;

		case 17: // Stop
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(actionLocation)) {

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
				startService(intent);
			}
			break;
			
		// For the current track the player seeks to 0; for any row the cache service's stored
		// progress is reset. The list is redrawn only if something was reset.
		case 18: // Restart
			if (audioService != null && playlist != null) {
				boolean restarted = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(actionLocation)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(actionLocation), 0);
					}
					restarted = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(actionLocation), 0);
					restarted = true;
				}
				if (restarted) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			break;
			
		// Deletes the downloaded file, falling back to a DELETE intent when the cache service is
		// not bound.
		case 19: // Delete download
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(actionLocation);
				if (trackItem != null) {
					if (cacheService != null) {
						cacheService.deleteFile(trackItem.uri);
					} else {
						intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
						intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", trackItem.uri);
				        startService(intent);
					}
				}
			}
			break;

		default:
			// Let parent handle item
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {

		super.onPause();
		
    	// Persist the current playlist look
		savePlaylistState();
		
		retaining = false;
    }
    
	/**
	 * For id 2 the retained track info strings are written into the dialog view; for id 3 the load
	 * for pendingItem starts, and its result later replaces the progress dialog with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		
		// Each section's heading, divider and text are shown together when its string is non-empty
		// and hidden together otherwise.
		if (id == 2) {
			// Set dialog fields if we are being revisited
			if (showingTrackInfo && trackInfoView != null) {

				// Title
		    	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
							trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(text);
				}
				
				// Artist
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (sectionText != null) {
						sectionText.setText(trackInfoArtist);
						sectionText.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (sectionText != null) sectionText.setVisibility(View.GONE);
				}
				
				// Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (sectionText != null) {
						sectionText.setText(trackInfoAlbum);
						sectionText.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (sectionText != null) sectionText.setVisibility(View.GONE);
				}
				
				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (sectionText != null) {
						sectionText.setText(trackInfoYear);
						sectionText.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (sectionText != null) sectionText.setVisibility(View.GONE);
				}
				
				// Shoutcast
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (sectionText != null) {
						sectionText.setText(trackInfoShoutcast);
						sectionText.setVisibility(View.VISIBLE);
					}
					
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (sectionText != null) sectionText.setVisibility(View.GONE);
				}
				
				// Description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (sectionText != null) {
						sectionText.setText(trackInfoDescription);
						sectionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out the new
						// text; scrolling earlier would be cut short by the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									
									scrollView.scrollTo(0, trackInfoScrollY);
								}
								
							});
						}
					}
					
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (sectionText != null) sectionText.setVisibility(View.GONE);
				}
			
			}
			
		} else if (id == 3) {
			
			// Get the track info in an asynchronous task
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.ResultListener completed = new StreamInfoTask.ResultListener() {
							
							@Override
							public void onResult(StreamMetadata metadata) {
								
								onTrackInfoLoaded(item, metadata);
							}

						};
				        StreamInfoTask streamInfoTask = new StreamInfoTask(completed);
				        loadTask = streamInfoTask;
				        streamInfoTask.execute(new String[] { item.uri });
			        
					} else {
						onTrackInfoLoaded(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener completed = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							
							new Audio178010TrackInfoListener(Audio178010.this, item).onTrackInfo(metadata);
						}

					};
					if (item.isAsset()) {
						TrackInfoTask assetInfoTask = new TrackInfoTask(completed);
						loadTask = assetInfoTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder; example: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) url = folder + "/" + url;
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;

							// Show Info
					    	if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										
										// Dismiss progress dialog
										removeDialog(3);
										
										// Show the track info
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);

									}

								});
					    	}
						}
						
					} else {
				        TrackInfoTask streamInfoTask = new TrackInfoTask(completed);
				        loadTask = streamInfoTask;
				        streamInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {

		    	if (handler != null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
							// Dismiss progress dialog
							removeDialog(3);
						}

					});
		    	}

		    	// Log it
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * The request code is the ringtone type chosen in requestRingtonePermission; after any result,
	 * granted or not, the pending pair is cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

    /**
     * Resumes ads on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {

		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.resume();
		}

    }
    
    @Override
    protected void onResume() {
         
    	super.onResume();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

		retaining  = true;
    	return super.onRetainCustomNonConfigurationInstance();
	}
    
    /**
     * Saves the info dialog's data and scroll position plus the refresh and status flags that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	
    	super.onSaveInstanceState(outState);
		
		// Save track info and trackInfoDialog state
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only refreshed while the dialog is showing; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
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

		// Save other state
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

    }

    /**
     * Binds the audio service with a START intent unless bound or already binding, binds the cache
     * service, and registers the three local receivers. The null checks keep each receiver from
     * being registered twice, since onStop nulls them on unregistering.
     */
    @Override
    protected void onStart() {

		super.onStart();
		
		// Get player type from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;

	    	// Compose START intent
			Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START",
				    		  	  	   null,
				    		  	  	   this,
				    		  	  	   AudioService.class);
	
	    	// Add player type
			intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheConnected) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
    	
		// Register for audio service broadcasts
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		// Register for playlist manager broadcasts
        if (playlistReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("pro.holy.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio178010.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
        
		updateSeekBar();
		
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops the cached views, undoing what
	 * onStart set up.
	 */
	@Override
    protected void onStop() {
    	
    	super.onStop();
    	
    	// Save the current playlist
    	if (playlistExpandable && !Audio178010_PlaylistManager.isSaving(this)) {
    		savePlaylist();
    	}
    
    	// Cancel any remaining task
    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}

	    // Disconnect from audio service
	    if (serviceBound) {
	    	unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
	    }

	    if (cacheConnected) {
	    	unbindService(cacheConnection);
	    	cacheConnected = false;
	    }

	    // Unregister receivers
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
		
		// Release references to views
		trackTitleView = null;
		seekBar = null;
		
		stopBlinking();
		stopRefreshAnimation();
    }

    /**
     * Left empty, so leaving via the home button triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
	/**
	 * Dialog 2 shows the track info and keeps its inflated view in trackInfoView for
	 * onPrepareDialog; dialog 3 is the indeterminate progress shown while loading, and cancelling
	 * it cancels the load task.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog;
    
    	switch (id) {
    	case 2:
        	DialogInterface.OnClickListener okListener =
            	new DialogInterface.OnClickListener () {
    
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    			
    			showingTrackInfo = false;
    		}
			};
			
    		DialogInterface.OnCancelListener cancelListener =
    		new DialogInterface.OnCancelListener() {

    			@Override
				public void onCancel(DialogInterface dialog) {
					
					showingTrackInfo = false;
				}
    		};

    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.yes, okListener)
				.setOnCancelListener(cancelListener)
				.create();
    		break;
    	
    	case 3:
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					
					// Cancel the loading task
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						pendingItem = null;

						// Dismiss progress dialog
						removeDialog(3);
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
    
    /**
     * The share entry is forced into the action bar when sharing is shown; the refresh entry
     * exists only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
        if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        
    	// Show refresh menu item if playlistExpandable
    	if (needRefreshAction) {
    		// Keeping the item lets startRefreshAnimation show the spinner, and a request made
    		// before the menu existed is replayed here.
    		refreshItem = menu.findItem(R.id.refresh);
    		if (progressPending) startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
	
        return super.createOptionsMenu(inflater, menu);
    }
    
	/**
	 * Menu choices that are handled here return true; the rest, including the shuffle entries, are
	 * offered to the base class.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	boolean consumed = false;
    	
        switch (item.getItemId()) {
    	
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		consumed = true;
    		break;
    	
    	case R.id.refresh:
    		
    		// Save the current list position
    		savePlaylistState();
       		
    		// Start playlist refresh
    		startPlaylistExpand();
			getLogEventName();
			getString(R.string.Audio178010_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio178010");
			Analytics.logEvent("Audio", "Refresh", null);
			consumed = true;
    		break;
    		
    	case R.id.shuffle_mode_on:
    		
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    		
    	case R.id.shuffle_mode_off:
    		
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    		
    	case R.id.repeat_mode_off:
    		
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			consumed = true;
    		}
    		break;
    		
    	case R.id.repeat_mode_single:
    		
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			consumed = true;
    		}
    		break;
    		
    	case R.id.repeat_mode_all:
    		
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			consumed = true;
    		}
    		break;
    		
    	case R.id.share:
    		
            // Prefers the service's now-playing text plus the uri of a shareable item, then the
            // playlist's current item, then a generic text built from displayIndex.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
	            
    			String text = audioService.getNowPlayingText();
    			if (text != null && text.length() > 0 &&
    				!text.equals(getString(R.string.no_track))) {
        			shareText = getString(R.string.listening_to, text);
    			}
    			
       			AudioItem audioItem = audioService.getCurrentItem();
    			if (audioItem != null && audioItem.isShareable()) {
					if (shareText.length() > 0) shareText += " ";
    				shareText += audioItem.uri;
    			}
           	
    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        		// Get the current track info
    			shareText = buildNowPlayingText(playlist.getCurrentItem());
    		}
    		
    		// Fall back to a default text
    		if (shareText.length() == 0) {
    			shareText = getString(R.string.listening_to, DisplayNames.getName(this, displayIndex));
    		}
    		
    		// Compose share intent
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    		startActivity(shareIntent);
    		consumed = true;
    		break;
    	
    	case R.id.stop:
    		if (audioService != null) {
	    		// Compose STOP intent
	    		Intent intent = new Intent(audioService.getStopAction(),
	    								   null,
	    								   this,
	    								   audioService.getClass());
	        
	    		// Stop the player
	    		startService(intent);
    		}
    		consumed = true;
    		break;

    	default:
    		break;
    	}
    	
    	if (consumed) {
    		return true;
    	}
    	if (super.onOptionsItemSelected(item)) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes; an unknown
     * repeat mode checks OFF.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
										R.id.shuffle_mode_off :
										R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int id;
				switch (repeatMode) {
				
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// !!!!!!!!!!
    // TrackInfo
    // !!!!!!!!!!
    
    private void showTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
    	
    	// Only non-empty stream metadata adds the song title under the track title and the status,
    	// listener, peak, max and bitrate lines; the artist, album and year fields are always
    	// reset to empty here.
    	if (metadata != null && metadata != StreamMetadata.empty()) {
    		String newline = System.getProperty("line.separator");

    		trackInfoTitle = audioItem.title;
    		if (metadata.getSongTitle().length() > 0) {
	    		trackInfoTitle += newline + newline;
	    		trackInfoTitle += metadata.getSongTitle();
	    	}

            trackInfoShoutcast = getString(metadata.status != 0 ?
            										R.string.metadata_status_online :
            										R.string.metadata_status_offline);
            trackInfoShoutcast += newline; 
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
            								metadata.currentListeners,
            								metadata.uniqueListeners);
            trackInfoShoutcast += newline;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
            						metadata.peakListeners);
            trackInfoShoutcast += newline;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
            						metadata.maxListeners);
            trackInfoShoutcast += newline;
            trackInfoShoutcast += getString(R.string.metadata_bitrate,
            						metadata.bitrate);
            
    	} else {
    		
    		trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
    	}
    	
    	// Init the non-stream fields
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;

    }

	/**
	 * Drops every broadcast unless the service plays this screen's playlist, so another playlist's
	 * events never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
    	
		@Override
        public void onReceive(Context context, Intent intent) {
			
	        String action = intent.getAction();
	        
	    	// If another playlist was broadcasting, ignore it
	        if (!isPlayingThisPlaylist()) {
	        	return;
	        }
	        
	        if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
	        	
	        	String sState = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
		        intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
		        // valueOf throws on a null or unknown state name, so the service is expected to
		        // always send a valid state.
		        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
		        switch (state) {
		        
		        case Preparing:
		        	
		        	if (audioService != null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
	    			updatePlayPauseButtons(true);
	    			stopBlinking();
	    	        if (seekBar != null) seekBar.setProgress(0);
	    	        setCurrentTimeText("0:00");
		        	break;
		        
		        // On stop the title is blanked unless it already shows the no_track placeholder.
		        case Stopped:
		    	
                	resetProgressDisplay();
                	updatePlayPauseButtons(false);
                	stopBlinking();
                    if (statusText != null &&
                    	!statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle("");
                    }
		        	break;
		        
		        case Playing:
		        	
	    			updateSeekBar();
	    			updatePlayPauseButtons(true);
	    			stopBlinking();
		        	break;
		        	
		        case Paused:
		        	
					updatePlayPauseButtons(false);
					startBlinking();
					break;
		        
		        default:
		        	
		        	break;
		        }
		        
	        	// Update the list to show track index and current track icon
	        	RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}

	        } else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
					
		        if (seekBar != null) {
        	        int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormat.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            	
        	} else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	
	        	String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
            		nowPlayingText = getString(R.string.no_track);
            		
            	} else if (audioService != null &&
            			   audioService.getState() == AudioService.PlaybackState.Stopped &&
            			   statusText != null && !statusText.equals(getString(R.string.no_track))) {
            		nowPlayingText = "";
            	}
            	setTrackTitle(nowPlayingText);
            	
			} else if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action) &&
					   "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
	        		
        		String error = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
        		if (error != null) {
        			setTrackTitle(error);
        		}
	        }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();
	        if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	"pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
	        }
		}
	}

	/**
	 * Applies playlist manager results: loaded or expanded playlists replace the current one, a
	 * missing file triggers an expand, and an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();
	        
	        if ("pro.holy.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
	        	// Check if the service is playing our playlist
	        	boolean isPlaying = !(audioService == null ||
	        						  audioService.getPlaylist() != null &&
	        						  !audioService.getPlaylist().isSamePlaylist(playlist));
	        	
	        	// The saved modes are read first and written onto the loaded playlist, so the
	        	// file's own modes do not override the user's choice.
	        	Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio178010_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist == null) return;
				playlist = newPlaylist;

	        	// Preserve saved repeat and shuffle modes
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);

	        	// Show the new playlist
				refreshList();
				updateIndicators();
				// The loaded playlist is written back to the manager's file after it is applied.
				savePlaylist();
				if (isPlaying) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
				updateSeekBar();

		    	if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
		    		startBlinking();
		    	}
				
			} else if ("pro.holy.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// Start the playlist refresh
				startPlaylistExpand();
				
			} else if ("pro.holy.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
	        	// Check if the service is playing our playlist
	        	boolean isPlaying = !(audioService == null ||
	        						  audioService.getPlaylist() != null &&
	        						  !audioService.getPlaylist().isSamePlaylist(playlist));
	        	
	        	Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio178010_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

		        	// Preserve saved repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

		        	// Show the new playlist
					refreshList();
					updateIndicators();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Stop the refresh actionbar animation
				stopRefreshAnimation();
				
			} else if (!"pro.holy.bible.king.james.Audio178010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					   "pro.holy.bible.king.james.Audio178010.PlaylistManager.broadcast.ERROR".equals(action)) {
	    	
	        	String sStatus = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
					
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
						
					case ERROR_EXPANDING:
						
						// Force any spinning progress to stop
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
	        }
		}
	}
	
	/**
	 * Worker thread to sync playlist items to the cache data.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * Set before execute; the background loop reads the activity's playlist and services
		 * through it.
		 */
		Audio178010 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			
			Playlist playlist = activity.playlist;
			boolean synced = false;
			
			// Nothing is synced without both a playlist and a bound cache service, and the result
			// then stays false.
			if (playlist != null && activity.cacheService != null) {
				
				// Figure out device state
				boolean isOnline = NetworkUtils.isConnected();
				
				if (activity.audioService != null) {
					boolean servicePlaylistSynched =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside the service's own playlist no row counts as current, because each
					// track is compared against an empty item.
					AudioItem serviceTrack =
							servicePlaylistSynched ? activity.audioService.getCurrentItem() :
													 AudioItem.empty();
							
					// Examine cache items for updates
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) continue;
						String url = track.uri;
						boolean isCurrentTrack = track.isSameAs(serviceTrack);
						
						// Handle pinned items whose files have been deleted
						// and handle downloaded and queued state.
						if (activity.cacheService.hasEntry(url)) {
			    			CacheItem cacheEntry = activity.cacheService.getItem(url);
			    			// A pinned entry is marked not downloaded unless its file still
			    			// exists.
			    			if (cacheEntry.downloaded) {
								if (!activity.cachedFileExists(url)) {
									activity.cacheService.setItemDownloaded(url, false);
						    		synced = true;
								}
				    			
				    		} else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cachedFileExists(url)) {
									activity.cacheService.setItemDownloaded(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								synced = true;
				    		}
			    			CacheItem.CacheState state = cacheEntry.state;
					    	// Queued downloads are resumed only while the network is up and only
					    	// for cacheable, non-live tracks.
					    	if (isOnline && state == CacheItem.CacheState.QUEUED) {
								if (track.isCacheable() && !track.type.isLive()) {
									activity.cacheService.downloadFile(track.uri);
								}
					    		
					    	} else if ((state == CacheItem.CacheState.PLAYING ||
					    			    state == CacheItem.CacheState.STREAMING) &&
					    		       (!servicePlaylistSynched || !isCurrentTrack)) {
					    		activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
					    		synced = true;
					    	}
						}
						// The current track mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused; in any other state the entry is left as it
						// is.
						if (servicePlaylistSynched && isCurrentTrack) {
							CacheItem.CacheState status;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status = CacheItem.CacheState.STREAMING;
								} else {
									status = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) continue;
								status = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(url, status);
							synced = true;
						}
					}
					
				} else {
					
					// Examine cache items for updates
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						
						if (activity.cacheService.hasEntry(url)) {
			    			CacheItem cacheEntry = activity.cacheService.getItem(url);
							if (cacheEntry.downloaded) {
								if (activity.cachedFileExists(url)) {
									continue;
								}
								activity.cacheService.setItemDownloaded(url, false);
							} else {
								if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (activity.cachedFileExists(url)) {
									activity.cacheService.setItemDownloaded(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							synced = true;
						}
					}
				}
			}
			
			// Reports whether any cache entry changed, which decides in onPostExecute whether the
			// list is redrawn.
			return new Boolean(synced);
		}

		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			
			Boolean synced = (Boolean) result;
			// The list is redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && synced && activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			}
		}

	}

}
