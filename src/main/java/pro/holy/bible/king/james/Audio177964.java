/*
 * Presents a list of audio tracks with transport controls, and drives playback through a bound
 * AudioService. Local broadcasts from that service keep the list, seek bar, title and buttons in
 * step with it. onCreate either builds the playlist straight from resource arrays or asks
 * Audio177964_PlaylistManager to load or expand it; that service answers with broadcasts that
 * PlaylistManagerReceiver turns into the shared playlist field. onStart binds the player and cache
 * services and registers three receivers, and onStop saves the playlist, cancels the cache check,
 * unbinds and unregisters, so each visible period pairs these calls. Once the cache service binds,
 * CacheSyncTask checks cache entries against files on disk and the service's current track on a
 * background thread. Shuffle and repeat modes live in one preferences file for every instance, and
 * ringtone requests pass through write-settings and storage permission steps before
 * SetRingtoneService is started.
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

public class Audio177964 extends AndromoActivity implements 
    View.OnClickListener, 
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    private static boolean sFirstStart = true;    
    /**
     * Static, so every instance of the activity shares one helper; shouldShowAds asks it about the
     * key "none".
     */
    private static AdHelper adHelper = new AdHelper();
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * The three receivers are created in onStart and set back to null in onStop; the null checks
	 * in onStart keep each one from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop; while it runs, it
	 * reads this activity's playlist and service fields from a background thread.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last text put in the track title, kept even when the view is missing; it is saved and
	 * restored with instance state and compared against the no_track string to decide whether a
	 * title may be overwritten or cleared.
	 */
	private java.lang.String statusText;
    /**
     * Set in onCreate; several methods call getAdapter on it without a null check, so it has to
     * exist before playlist or service callbacks arrive.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
	/**
	 * True when the playlist is expandable, which keeps the refresh item in the options menu;
	 * saved and restored with instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh that started before the menu item existed, so onCreateOptionsMenu can
	 * start the action view later; updateRefreshIcon clears it as soon as the item can be
	 * expanded.
	 */
	private boolean refreshing;
	/**
	 * Set when the cache service binds and left in place after a disconnect; callers check it for
	 * null and otherwise send intents to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	private CacheRequest cacheServiceHandle;
	private boolean cacheBound;
	/**
	 * Re-read from PodcastPreferences in every onStart, so STREAM only stands until the first
	 * start.
	 */
	private PlayerType playbackType = PlayerType.STREAM;    

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * capture the scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog; all six strings go into the saved state, so a dialog
     * rebuilt after recreation shows the same content without a new lookup.
     */
    java.lang.String trackInfoTitle;
    java.lang.String trackInfoAlbum;
    java.lang.String trackInfoArtist;
    java.lang.String trackInfoYear;
    java.lang.String trackInfoShoutcast;
    java.lang.String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, saved while the dialog is open and restored by
     * a posted scrollTo once layout is done.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel; it also decides
     * whether onCreate sends a zero max age when loading.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is parceled into the saved state, and a non-null value
     * makes onCreate treat the dialog as still showing.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup gave no metadata; written from the StreamInfoTask
     * result callback, hence volatile, and consulted by isNewHtml so the same failing URI is not
     * queried again.
     */
    volatile java.lang.String lastBadHtml;
	/**
	 * Whether the track resources describe a playlist that must be expanded by the playlist
	 * manager; it controls saving in onStop and ad resume in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start the first track once the playlist and service are ready; both
	 * onServiceConnected and refreshTrackList clear it after one use.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;
    
    /**
     * Dropped in onStop and found again by refreshPlaybackUi or the Stopped broadcast, so it does
     * not hold views across a stop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in playTrack and onStop to force a fresh lookup; refreshPlaybackUi also treats
     * null as "title not yet shown".
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
        
    /**
     * The list this activity shows; when the service holds a playlist judged the same by
     * isSamePlaylist, this field is switched to the service's own instance so both share one
     * current index.
     */
    private Playlist playlist;
    /**
     * Service instance taken from the binder; set to null only in onDestroy, so it can stay
     * non-null after an unbind.
     */
    private AudioService audioService;
	/**
	 * Passed to DisplayNames.getName when share text comes out empty; nothing in this class
	 * changes it from -1.
	 */
	int currentIndex = -1;  
	private int barColor;
	/**
	 * Request type and list position of a ringtone request in progress, -1 when none; they survive
	 * the trip to the settings screen and the permission dialog so the result callbacks know what
	 * to set.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	/**
	 * These ids double as the requestCode given to requestPermissions, which is how
	 * onRequestPermissionsResult maps a result back to a ringtone, notification or alarm sound.
	 */
	private static final int PERMISSION_REQUEST_ID_FOR_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_ID_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ID_FOR_ALARM = 3;    
	/**
	 * requestCode for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Gates for the ringtone, notification and alarm context-menu entries; onCreateItemContextMenu
	 * and onContextItemSelected both test them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareAllowed gates the context-menu share entry; shareActionAllowed decides whether the
	 * toolbar share item is kept and always shown.
	 */
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;
    /**
     * bindRequested stops onStart from calling bindService again while a bind is pending; onStop
     * resets both flags only when the bind had completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
	/**
	 * Visibility the blink timer applies on its next tick; flipped after every tick.
	 */
	private boolean blinkVisible = false;
    /**
     * One toast reused by showToast, so rapid mode toggles replace the text instead of queueing
     * toasts.
     */
    private Toast toast = null;
	/**
	 * Replaced by applyThemeColors at the end of onCreate and again from applyColors; the starting
	 * values only stand until then.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * built the activity, where dialog calls are made.
     */
    private final Handler handler = new Handler();
	/**
	 * Preference file and keys shared by every instance, so the shuffle and repeat choice carries
	 * across launches.
	 */
	private static final String GLOBAL_PREF_NAME = "pro.holy.bible.king.james.AudioActivity";
	private static final String GLOBAL_PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String GLOBAL_PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; the first of
     * onServiceConnected or refreshTrackList that can act on it plays it and resets it.
     */
    private int pendingAutoPlayTrack = -1;

	/**
	 * Runs when bindService succeeds, both the bind from onStart and the one playTrack makes when
	 * no bind exists.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object itself, so calls go straight to
			// the service rather than through intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
	        
	        // The UI is refreshed before any playlist handoff, so the seek bar and title first
	        // show what the service is doing now.
	        refreshPlaybackUi();
			// If the service is paused on this playlist, the time label starts blinking straight
			// away instead of waiting for a state broadcast.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
	        
	        // Three cases: the service holds the same playlist, so this activity adopts the
	        // service's instance; the service holds another non-empty playlist, which is left
	        // alone; or it holds nothing, so it receives this playlist.
	        if (playlist != null && audioService != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	if (servicePlaylist != null && servicePlaylist.size() != 0) {
	        		if (playlist.isSamePlaylist(servicePlaylist)) {
		        		// Point at the same playlist instance as the service
	    				playlist = servicePlaylist;
	    				// startIndex 0 and auto-play off mean the handoff itself does not start
	    				// playback; only an explicit play request below does.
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
	        	// An index from the launching intent wins over autoPlayOnLoad; both are cleared
	        	// here so a later refreshTrackList does not play again.
	        	if (pendingAutoPlayTrack >= 0) {
	        		playTrack(pendingAutoPlayTrack);
	        		pendingAutoPlayTrack = -1;
	        		autoPlayOnLoad = false;
	        	} else if (autoPlayOnLoad) {
	        		playTrack(0);
	        		autoPlayOnLoad = false;
	        	}
	        }
	        // Icons follow the stored preferences, not the service's playlist.
	        updateShuffleIcon(getShuffleMode());
	        updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Runs each time the cache service binds, which onStart requests whenever it is not bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        	cacheBound = true;
	       	// switchTo and loadAndMerge run before CacheSyncTask starts, so the task checks
	       	// entries after the merge has been made.
	       	audioCacheService.switchTo("audio_cache.dat");
	       	audioCacheService.loadAndMerge("Audio177964_cache.dat");
	       	// A fresh task per bind; the activity field is set before execute because
	       	// doInBackground reads everything through it.
	       	cacheSyncTask = new CacheSyncTask();
	       	cacheSyncTask.activity = Audio177964.this;
	       	cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
	    	cacheBound = false;
	    	// Clearing cacheBound lets the next onStart bind again.
	    	cacheServiceHandle = null;
		}
	};

	// Toggles the current time label on and off while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Nothing happens until the label has been found; each tick applies blinkVisible and
			// then flips it, so the label alternates between shown and hidden.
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

	/**
	 * Polls the service once a second while playing; it reschedules itself only when isPlaying is
	 * true, so the chain ends on pause or stop and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
    
    /**
     * A baseColor of -1 leaves the control bar unchanged; the primary color always goes through
     * applyThemeColors to the buttons and labels.
     */
    @Override
    protected final void applyColors(int baseColor, int primaryColor) {
		if (baseColor != -1) {
			barColor = baseColor;
			LinearLayout trackInfo = (LinearLayout) findViewById(R.id.music_controls);
			if (trackInfo != null) {
				trackInfo.setBackgroundColor(barColor);
			}
		}
		applyThemeColors(primaryColor);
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

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio177964_activity_title);
	}
	
	@Override
    public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getString(R.string.Audio177964_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177964");
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem ae = null;
    	if (playlist != null && playlist.isValidIndex(position)) {
    		ae = playlist.getItem(position);
        } else {
        	return;
        }
    	// Group 6 (track info) is only offered when the row has an item.
    	if (ae != null) {
    		menu.setHeaderTitle(ae.title);
    		menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    	} else {
	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
		// The ringtone entry also needs telephony, since setAsRingtone refuses ringtones on
		// devices without a phone.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
    /**
     * Builds share text as title, then album, artist and year in brackets, then the URI when
     * shareable, all wrapped by the listening_to string. For example, title "Track A", album "Set
     * B", no artist, year "1999" and not shareable gives "Track A (Set B, 1999)". An item with an
     * empty title falls back to its URI, and a null item leaves the wrapped text blank.
     */
    private String buildNowPlayingText(AudioItem ae) {
    	// Get the current track and album name (if known)
    	String trackAndAlbum = "";
    	if (ae != null) {
			boolean hasAlbum = false, hasArtist = false, hasYear = false;
    		String trackName = ae.title;
			if (trackName != null && trackName.length() > 0) {
				String albumName = ae.album;
				String artistName = ae.artist;
				String year = ae.year;
				if (albumName != null && albumName.length() > 0) {
					hasAlbum = true;
				}
				if (artistName != null && artistName.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// The brackets are added only when at least one of album, artist or year is
				// present.
				boolean metaDataFound = (hasAlbum || hasArtist || hasYear);
				
				trackAndAlbum = trackName;
				if (metaDataFound) {
					trackAndAlbum += " (";
					// Album comes first when present; artist leads only when there is no album,
					// and a lone year stands by itself.
					if (hasAlbum) {
						trackAndAlbum += albumName;
						if (hasArtist) {
							trackAndAlbum += ", " + artistName;
						}
						if (hasYear) {
							trackAndAlbum += ", " + year;
						}
					} else if (hasArtist) {
						trackAndAlbum += artistName;
						if (hasYear) {
							trackAndAlbum += ", " + year;
						}
					} else if (hasYear) {
						trackAndAlbum += year;
					}
					trackAndAlbum += ")";
				}
				// Shareable items append their URI after a space, so a recipient gets a link as
				// well as the name.
				if (ae.isShareable()) {
					if (trackAndAlbum.length() > 0) {
						trackAndAlbum += " ";
					}
					trackAndAlbum += ae.uri;
				}
			} else {
	    		String url = ae.uri;
	    		if (url != null && url.length() > 0) {
	    			trackAndAlbum = ae.uri;		// use the URL as fallback
	    		}
	    	}
    	}
		return getString(R.string.listening_to, trackAndAlbum);
    }
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
    		DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by whichButton; a back press or
        // outside tap goes to the cancel listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.yes, clickListener)
			.setNegativeButton(android.R.string.no, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
        dialog.show();
    }

    /**
     * First step on devices where this app may not write system settings: the pending type and
     * position are stored, the user is asked, and a yes opens the system screen whose result comes
     * back to onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
		pendingPermissionType = requestType;
		pendingPermissionItem = index;
		String request = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data URI names this package so the settings screen opens on this app's
					// own toggle.
					intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
		    		startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
					break;
				// Any answer other than yes forgets the pending request, so a later
				// onActivityResult cannot act on it.
				default:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};
		showConfirmDialog(request, clickListener, cancelListener);
    }
    
    /**
     * Second step: with storage permission granted, the sound is set at once; otherwise the
     * permission is requested, after an explanation dialog when Android asks for one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int requestType, int index) {
		pendingPermissionType = requestType;
		pendingPermissionItem = index;
		// The pending fields are written before this check because the permission callback, not
		// this method, reads them when permission is missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	// The explanation dialog asks before requesting; only its yes button goes on to
            	// the system request, and every other outcome clears the pending fields.
            	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
				            // Request the permission
			                ActivityCompat.requestPermissions(Audio177964.this,
			                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                        pendingPermissionType);
							// The request code is the stored request type, so the result can be
							// mapped back to ringtone, notification or alarm.
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }
        } else {
            // Permission has already been granted
        	switch (requestType) {
            // Maps the request type onto the matching RingtoneManager type; the pending fields are
            // then cleared because no callback will follow.
            case PERMISSION_REQUEST_ID_FOR_RINGTONE:
            	setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            	break;
            case PERMISSION_REQUEST_ID_FOR_NOTIFICATION:
            	setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case PERMISSION_REQUEST_ID_FOR_ALARM:
            	setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            	break;
            }
        	pendingPermissionType = -1;
    		pendingPermissionItem = -1;
        }
	}

    /**
     * Returns false for null and for the URI that last gave no metadata, so live-stream lookups
     * skip a URI already known to fail.
     */
    private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * Fills the fields the info dialog reads. Only title, stream status and description can get
	 * values; artist, album and year are blanked, so onPrepareDialog hides those sections for
	 * every lookup.
	 */
	private void showTrackInfo(AudioItem ae, StreamMetadata streamMetadata) {
        String trackInfoStatus = "";
    	String newLine = System.getProperty("line.separator");
    	// StreamMetadata.empty() is compared by reference, so the shared empty instance counts the
    	// same as no metadata.
    	if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
    		// Found valid stream metadata for the URL 
    		if (streamMetadata.getSongTitle().length() > 0) {
    			trackInfoTitle = ae.title + newLine + newLine + streamMetadata.getSongTitle();
    		} else {
    			trackInfoTitle = ae.title;
    		}
	    	// Status text: online or offline by whether status is non-zero, then current and
	    	// unique listeners, peak, maximum and bitrate, each on its own line.
	    	trackInfoStatus = getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
	    	trackInfoStatus += getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + newLine;
	    	trackInfoStatus += getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + newLine;
	    	trackInfoStatus += getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + newLine;
	    	trackInfoStatus += getString(R.string.metadata_bitrate, streamMetadata.bitrate);
    	} else {
    		// No valid stream metadata was found
    		trackInfoTitle = ae.title;
    	}
    	trackInfoShoutcast = trackInfoStatus;
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = ae.description;
    }
    
    /**
     * Ends an info lookup: the task and pending item are dropped at once so a save or cancel
     * cannot restart it, and the dialog work is posted to the handler so it runs on the activity's
     * thread whatever thread calls this.
     */
    void showTrackInfoDialog(final AudioItem ae, final StreamMetadata streamMetadata) {
    	trackInfoTask = null;
    	pendingItem = null;
    	if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// builds a fresh one.
					Audio177964.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(ae, streamMetadata);
					trackInfoScrollY = 0;
			    	showingTrackInfo = true;
					Audio177964.this.showDialog(DIALOG_TRACK_INFO);
					// The event label records whether the URI is still outside the known-failing
					// one.
					Analytics.logEvent("Audio", "Show Track Info",
							Audio177964.this.isNewHtml(ae.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
    		});
    	}
    }
    
	/**
	 * Finds the label lazily and tolerates a layout without it; the same pattern serves the
	 * total-time and title setters.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
    	// statusText is updated even when the view is missing, so saved state and later
    	// comparisons still see the latest title.
    	statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int requestType) {
        String label;
        switch (requestType) {
        case RingtoneManager.TYPE_RINGTONE:
        	label = getString(R.string.ringtone);
    		break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	label = getString(R.string.notification_sound);
    		break;
        case RingtoneManager.TYPE_ALARM:
        	label = getString(R.string.alarm_sound);
    		break;
        default:
        	throw new IllegalArgumentException("Invalid type: " + requestType);
        }
        return label;
    }
    
    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and telephony when a ringtone is asked for; only then is SetRingtoneService started
     * with the item, playlist folder and type, and each failure shows its own toast.
     */
    private void setAsRingtone(int index, int requestType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ae = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (ae != null) {
					if (ae.type.isLive()) {
						Toast.makeText(Audio177964.this,
							getString(R.string.unable_to_set_live_stream,
							getRingtoneLabel(requestType)),
							Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && requestType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio177964.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					} else {
				        // The work runs in SetRingtoneService; its outcome comes back as the
				        // broadcasts that SetRingtoneReceiver listens for.
				        Intent intent = new Intent(Audio177964.this, SetRingtoneService.class);
				        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", ae);
						intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				        intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", requestType);
				        Audio177964.this.startService(intent);
					}
				} else {
					Toast.makeText(Audio177964.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio177964.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio177964.this,
				getString(R.string.unable_to_set_no_external_storage,
				getRingtoneLabel(requestType)),
				Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Sets the playlist's current index first, even when playback cannot start, so the list
     * highlights the chosen row. Playback needs both an adapter item at that index and a service.
     */
    private void playTrack(int index) {
	   	if (playlist != null) {
	   		playlist.setCurrentIndex(index);
	   	}
	   	AudioItem ae = null;
	   	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	   	if (adapter != null) {
	   		ae = adapter.getItem(index);
	   	}
		if (ae != null && audioService != null) {
	    	// The service gets this playlist before the play intent, so the TRACK_INDEX extra
	    	// refers to these tracks.
	    	audioService.setPlaylist(playlist);
	    	audioService.startIndex = 0;
	    	audioService.setAutoPlay(false);
	        Intent intent = new Intent(audioService.getPlayAction(), null, 
	        		Audio177964.this, audioService.getClass());
	        intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
	        // startService keeps the service running independent of the binding, which ends in
	        // onStop.
	        startService(intent);
			trackTitleView = null;
	    	// With no bind yet the same intent is used to bind, and onServiceConnected refreshes
	    	// the UI; otherwise it is refreshed here.
	    	if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
	    	else {
		        refreshPlaybackUi();
	    	}
		}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	
        @Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
    		if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	
	        } else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
    		}
		}
    }
    
    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, stores it, and
     * shows msgText when given; menu items pass null so only the on-screen icon gives a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgText) {
    	// Make sure both playlists stay in sync
    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	// The activity's playlist is shuffled first.
    	if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
    	}
    	if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		// Only reshuffle the service playlist if it holds different tracks
        		if (playlist != null) {
        			// When the service holds the same instance, shuffling above already reordered
        			// it and hasSameOrder is true, so it is not shuffled a second time; a separate
        			// playlist with a different order gets its own shuffle.
        			if (!servicePlaylist.hasSameOrder(playlist)) {
        				servicePlaylist.shuffle();
        			}
        		} else {
        			servicePlaylist.shuffle();
        		}
        	}
    	}
    	updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		// The enum name is stored, and getShuffleMode reads it back with valueOf.
        		editor.putString(GLOBAL_PREF_SHUFFLE_MODE, shuffleMode.name());
        		editor.commit();
        	}
        }
		if (msgText != null && msgText.length() > 0) {
			showToast(msgText);
		}
	}
    
    /**
     * Same flow as setShuffleMode for repeat: service, playlist, icon, stored name, then the
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgText) {
    	if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
        	playlist.repeatMode = repeatMode;
    	}
    	updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(GLOBAL_PREF_REPEAT_MODE, repeatMode.name());
        		editor.commit();
        	}
        }
		if (msgText != null && msgText.length() > 0) {
			showToast(msgText);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The play state only counts while the service holds this playlist, so another list's
		// playback shows the play button here.
		playing = playing && isCurrentPlaylistPlaying(); 
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Play and pause swap visibility, so exactly one of them shows whenever both exist.
			int buttonVis = View.VISIBLE;
			if (playing) {
				buttonVis = View.GONE;
			}
			playButton.setVisibility(buttonVis);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int buttonVis = View.GONE;
			if (playing) {
				buttonVis = View.VISIBLE;
			}
			pauseButton.setVisibility(buttonVis);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position saved by saveListState.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, 
					this, 
					this, 
					playlist, 
					R.layout.audio_list_row_audio177964));
			} else {
		   		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		   		if (adapter != null) {
		   			adapter.setPlaylist(playlist); 
		   		}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// A missing value scrolls to the top.
				int pos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
			// Auto-play happens here only if the service is stopped, or paused on a different
			// playlist, so a track already running or paused from this list is not interrupted.
			if (playlist != null && audioService != null) {
				if (pendingAutoPlayTrack >= 0) {
					boolean differentPlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist(); 
					differentPlaylist = !playlist.isSamePlaylist(servicePlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
						playTrack(pendingAutoPlayTrack);
					}
					// The intent's track is dropped even when it was not played, so it is tried
					// only once.
					pendingAutoPlayTrack = -1;
				} else if (autoPlayOnLoad) {
					boolean differentPlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist(); 
					differentPlaylist = !playlist.isSamePlaylist(servicePlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
						playTrack(0);
					}
				}
				autoPlayOnLoad = false;
			}
		}
	}

	/**
	 * Gives the service a freshly loaded or expanded playlist. When the service is on another
	 * playlist, judged by isSamePlaylist, it returns without changing anything.
	 */
	private void setPlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Index carry-over only happens when the service's playlist does not already match
				// this activity's one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if the new playlist's item at that
					// index matches what the service is playing. Otherwise the playing item is looked up
					// in the new playlist, first by item and then by URL. For example, after a
					// refresh reorders tracks, the playing track found at position 4 becomes the
					// new current index 4.
					if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						// A playing item missing from the new list leaves index at -1, and the
						// index check below then leaves the current index unchanged.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so saveListState and the
				// list rows see it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

    /**
     * Checks each playlist item's cache entry on a background thread. A downloaded flag whose file
     * is missing is cleared, a DOWNLOADED state is turned into a flag or reset, queued downloads
     * are restarted on Wi-Fi, and stale playing or streaming marks are stopped. The result says
     * whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    	Audio177964 activity;
    	
        @Override
		protected final Boolean doInBackground(Object... params) {
        	boolean refreshNeeded = false;
	    	// Without a playlist or cache service nothing is checked and false is returned.
	    	if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifiConnected = NetworkUtils.isWifiConnected();
	        	if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); 
					// When the service is on another playlist, the empty item stands in for the
					// current track, and isPlaylistPlaying alone keeps this list's rows from being
					// marked as playing.
					AudioItem currentTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked before each item, so onStop's cancel ends the
						// loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem ae = activity.playlist.getItem(i);
				        if (ae != null) {
				    		String url = ae.uri;
							boolean isTrackPlaying = ae.isSameAs(currentTrack);
				    		if (activity.audioCacheService.hasEntry(url)) {
				    			CacheItem item = activity.audioCacheService.getItem(url);
				    			// Example: an entry flagged downloaded whose file path is set but
				    			// whose file is gone gets its flag cleared and forces a redraw; an
				    			// empty file path counts as missing.
				    			if (item.downloaded) {
									boolean nonLocalResourceExists = (activity.audioCacheService != null
											&& item.filePath != null && item.filePath.length() > 0
											? new File(activity.audioCacheService.getFilePath(url)).exists()
													: false);
				    				if (!nonLocalResourceExists) {
				    					activity.audioCacheService.setItemDownloaded(url, false);
				    					refreshNeeded = true;
				    				}
				    			} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean localResourceExists = (activity.audioCacheService != null
											&& item.filePath != null && item.filePath.length() > 0
											? new File(activity.audioCacheService.getFilePath(url)).exists()
													: false);
									if (localResourceExists) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
				    				refreshNeeded = true;
				    			}
				    			CacheItem.CacheState state = item.state;
								// Queued downloads are re-queued only on Wi-Fi, and only for
								// cacheable, non-live items.
								if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
									// Queued downloads are restarted here only for cacheable items
									// that are not live streams, and only while Wi-Fi is
									// connected.
									if (ae.isCacheable() && !ae.type.isLive()) {
										activity.audioCacheService.downloadFile(ae.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming is stopped unless it
									// is the service's current track in this playlist.
									if (!isPlaylistPlaying || !isTrackPlaying) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
				    					refreshNeeded = true;
									}
								}
				    		}
							// The service's current track gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused; other states leave the
							// entry as it is.
							if (isPlaylistPlaying && isTrackPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
			    					refreshNeeded = true;
			    				} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
			    					refreshNeeded = true;
			    				}
							}
			    		}
					}
	        	} else {	// audioService == null 
					// Without a player service, only the file checks run; playback marks are left
					// unchanged.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem ae = activity.playlist.getItem(i);
				        if (ae != null) {
				    		String url = ae.uri;
				    		if (activity.audioCacheService.hasEntry(url)) {
				    			CacheItem item = activity.audioCacheService.getItem(url);
				    			if (item.downloaded) {
									boolean nonLocalResourceExists = (activity.audioCacheService != null
											&& item.filePath != null && item.filePath.length() > 0
											? new File(activity.audioCacheService.getFilePath(url)).exists()
													: false);
				    				if (!nonLocalResourceExists) {
				    					activity.audioCacheService.setItemDownloaded(url, false);
				    					refreshNeeded = true;
				    				}
				    			} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean localResourceExists = (activity.audioCacheService != null
											&& item.filePath != null && item.filePath.length() > 0
											? new File(activity.audioCacheService.getFilePath(url)).exists()
													: false);
									if (localResourceExists) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
				    				refreshNeeded = true;
				    			}
				    		}
			    		}
					}
	        	}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
	    	return refreshNeeded; 
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task never touches the list, since its activity may already be stopped.
			if (!isCancelled()) {
				boolean refreshNeeded = result.booleanValue();
				if (refreshNeeded) {
			    	if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

    	@Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Turns player broadcasts into UI updates; every broadcast is ignored while the service is
     * working on a playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
    	@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (!isCurrentPlaylistPlaying()) {
        		return;
        	}
        	if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
        		String stateName = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
        		intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
        		// The STATE extra must hold a PlaybackState constant name; valueOf throws for
        		// anything else.
        		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        		switch (state) {
        		// Preparing shows the new title and the pause button and resets the seek bar and
        		// time before the track has a position.
        		case Preparing:
        			if (audioService != null) {
        				setTrackTitle(audioService.getNowPlayingText());
        			}
        			updatePlayPauseButtons(true);
        			stopTimeBlink();
        			// Make sure seek bar is reset to beginning
        			if (seekBar != null) {
        				seekBar.setProgress(0);
        			}
    				setCurrentTime("0:00");
        			break;
        		case Stopped:
        			// Make sure seek bar is reset to beginning
        			if (seekBar == null) {
          				seekBar = (SeekBar) findViewById(R.id.seekbar);
        			}
        			if (seekBar != null) {
        				seekBar.setProgress(0);
        			}
    				setCurrentTime("0:00");
        			updatePlayPauseButtons(false);
        			stopTimeBlink();
    				// The title is cleared only when it still shows a track name; a no_track title
    				// is kept.
    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    					setTrackTitle("");		// clear old track name
    				}
        			break;
        		case Playing:
      				// Playing refreshes the whole panel, which sets the new duration and restarts
      				// the per-second progress updates.
      				refreshPlaybackUi();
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
            	// After any state change the list is redrawn so the row icons follow the service.
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	} else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
       				int pos = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
       				seekBar.setProgress(pos);
    				setCurrentTime(TimeFormat.format(pos));
        		}
        	} else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// An empty text becomes no_track; a non-empty one is blanked while the service is
        		// stopped and the title still shows a track name.
        		String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
        		if (nowPlayingText == null || nowPlayingText.length() == 0) {
        			nowPlayingText = getString(R.string.no_track);
        		} else {
        			if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
        				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
        					nowPlayingText = "";		// clear old track name
        				}
        			}
        		}
   				setTrackTitle(nowPlayingText);
        	} else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {

        	} else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
        		String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
        		// Errors replace the title text; a null message leaves it alone.
        		if (errorMessage != null) {
					setTrackTitle(errorMessage);
        		}
        	}
        }
    }
    
    /**
     * Handles the playlist manager's replies to LOAD, EXPAND and SAVE requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
        @Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// shouldPlay is true when the service exists and either holds no playlist or holds
        		// the same one; e.g. a service with another playlist gives false, so it keeps its
        		// own.
        		boolean shouldPlay = !(audioService == null
        				|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        		// Modes are read before the swap so the loaded playlist takes the stored
        		// preferences, not the values saved with it.
        		Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        		Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        		Playlist loadedPlaylist = Audio177964_PlaylistManager.getCurrentPlaylist();
        		if (loadedPlaylist != null) {
        			playlist = loadedPlaylist;
        			playlist.repeatMode = currentRepeatMode;
        			playlist.shuffleMode = currentShuffleMode;
					// setPlaylistState runs before refreshTrackList, so current index and player
					// state are copied before the rows are drawn.
					setPlaylistState(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
			        // A loaded playlist is saved back at once, with the stored modes applied to
			        // it.
			        savePlaylist();
        			if (shouldPlay) {
        				audioService.setPlaylist(playlist);
        				audioService.startIndex = 0;
        			}
					refreshPlaybackUi();
	      			if (audioService != null && isCurrentPlaylistPlaying()
	      					&& audioService.getState() == AudioService.PlaybackState.Paused) {
	      				startTimeBlink();
	      			}
        		}
        	} else if ("pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// When nothing could be loaded, the playlist is built again by expansion, which
        		// answers with PLAYLIST_EXPANDED or ERROR.
        		expandPlaylist();
        	} else if ("pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		boolean shouldPlay = !(audioService == null
        				|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        		Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        		Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
        		Playlist expandedPlaylist = Audio177964_PlaylistManager.getCurrentPlaylist();
        		if (expandedPlaylist != null) {
        			playlist = expandedPlaylist;
        			playlist.repeatMode = currentRepeatMode;
        			playlist.shuffleMode = currentShuffleMode;
					setPlaylistState(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
        			// Unlike the loaded case there is no save here; the expand request already
        			// asked the manager to save after expanding.
        			if (shouldPlay) {
        				audioService.setPlaylist(playlist);
        				audioService.startIndex = 0;
        			}
        		}
	        	// The refresh spinner stops whether or not a playlist arrived.
	        	stopRefreshIcon();
        	} else if ("pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		
        	} else if ("pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String statusName = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
        		if (statusName != null) {
	        		// The STATUS extra must name a PlaylistStatus constant; only an expansion
	        		// error changes the UI, by stopping the spinner.
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	        		switch (status) {
	        		case ERROR_SAVING:
	        		case ERROR_LOADING:
	        			break;
	        		case ERROR_EXPANDING:
	        	        stopRefreshIcon();
	        			break;
	        		default:
	        			break;
	        		}
        		}
        	}
        }
    }
  	
	/**
	 * The playlist does not travel in the intent; it is handed over by setting the manager's
	 * current playlist before the SAVE service call starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("pro.holy.bible.king.james.Audio177964.PlaylistManager.action.SAVE", null, this,
				Audio177964_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177964_playlist.json");
		Audio177964_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays. An empty playlist
	 * carrying the key, load mode, current modes and owner class is set first, and the intent
	 * carries the array ids, file name and save-after flag.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("pro.holy.bible.king.james.Audio177964.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio177964_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio177964/playlist_513723_552196_177964";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio177964_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177964_track_files);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177964_track_titles);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177964_track_descriptions);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177964_track_types);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177964_playlist.json");
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		// Starts the refresh spinner, or marks it to start once the menu exists.
		updateRefreshIcon();
	}
	
    /**
     * Rebuilds the playback panel from the service. While the service holds this playlist, the
     * seek bar gets duration, position, a user-seek listener and the polling chain; otherwise
     * everything resets to no_track and 0:00.
     */
    private void refreshPlaybackUi() {
   		// The seek bar is looked up on every call because onStop drops the reference.
   		seekBar = (SeekBar) findViewById(R.id.seekbar);
     	if (seekBar != null) {
     		if (audioService != null && isCurrentPlaylistPlaying()) {
    	    	seekBar.setEnabled(true);
    			if (audioService.hasTrack()) {
	    	       	seekBar.setMax(audioService.getDuration());
	    	       	// A title already showing a track name is kept, so an error or text set by a
	    	       	// broadcast is not overwritten with the service's text.
	    	       	if (trackTitleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    	       		// Do nothing - track is already set
	    	       	} else {
	    	       		setTrackTitle(audioService.getNowPlayingText());
	    	       	}
	           		int pos = audioService.getPosition();
	    			String sPos;
	           		if (pos != -1) {
	           			seekBar.setProgress(pos);
	    				sPos = TimeFormat.format(pos);
	           		} else {
	           			seekBar.setProgress(0);
	    				sPos = "0:00";
	           		}
    				setCurrentTime(sPos);
	           		int duration = audioService.getDuration();
	           		// A duration of -1 shows 0:00.
	           		String sDuration = duration != -1 ? TimeFormat.format(duration) : "0:00";
    				setTotalTime(sDuration);
	           		if (audioService.isPlaying()) {
	           			seekBar.postDelayed(progressUpdater, 1000L);
	           		}
    			} else {
    				seekBar.setProgress(0);
    			}
    	    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				@Override
    				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    					// Only moves made by the user seek, and only while the service plays this
    					// playlist; the label follows the thumb either way.
    					if (fromUser && audioService != null) {
    						if (isCurrentPlaylistPlaying()) {
    							audioService.seekTo(progress);
    						}
    						setCurrentTime(TimeFormat.format(progress));
    					}
    				}
    				@Override
    				public final void onStartTrackingTouch(SeekBar seekBar) { }
    				@Override
    				public final void onStopTrackingTouch(SeekBar seekBar) { }
    			});
    	    	updatePlayPauseButtons(audioService.isPlaying());
    	    	return;
    		}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
        	// The list is redrawn so no row keeps a playing mark.
        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.notifyDataSetChanged();
        	}
		}
    }

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
    protected void onPause() {
		super.onPause();
		// Position is saved on every pause so refreshTrackList can restore it even if the activity
		// is destroyed.
		saveListState();
		retainingInstance = false;
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
  	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the activity is being recreated rather than finished; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177964_activity_title);
		
		// The stub is replaced by the music_controls layout; a null root hides the stub instead.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View root = viewStub.inflate();
            if (root == null) {
            	viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
        boolean showDialog;
		// Restored fields bring back the info dialog content, the last failing URL, the title and
		// the refresh state after recreation.
		if (savedInstanceState != null) {
			showDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts as a dialog to show, which also forces a zero max age below.
			if (pendingItem != null) {
				showDialog = true;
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
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showDialog = false;
		}

		Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreation after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
        	pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
		// Nothing is requested while the manager is already loading; its broadcasts will deliver
		// the playlist.
		if (!Audio177964_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio177964_track_types, R.array.Audio177964_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
	            // A cached playlist is accepted if younger than 86,400,000 ms (1000 × 60 × 60 ×
	            // 24, one day); while an info dialog is to be restored, a max age of 0 is sent
	            // instead.
	            final long MAX_AGE = !showingTrackInfo && !showDialog
	        			? 1000L * 60 * 60 * 24
	        			: 0L;
		        Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177964.PlaylistManager.action.LOAD", null,
		        		this, Audio177964_PlaylistManager.class);
		        loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177964_playlist.json");
		        loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE);
		        startService(loadIntent);
			} else {
		        // Playlists that need no expansion are built here from the resource arrays and
		        // shown at once, with no service round trip.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.key = "Audio177964/playlist_513723_552196_177964";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this, 
						R.array.Audio177964_track_files,
						R.array.Audio177964_track_titles,
						R.array.Audio177964_track_descriptions,
						R.array.Audio177964_track_types);
				withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = this.getClass().getName();
		    	playlist = withTracks.build();
				refreshTrackList();
			}
		} else {
			// During a load already running, the flags are recomputed only on a fresh start; after
			// recreation they come from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio177964_track_types, R.array.Audio177964_track_files);
			}
			if (Audio177964_PlaylistManager.isExpanding(this)) {
				updateRefreshIcon();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    findViewById(R.id.contentAdLayout);
		AdManager.load();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * A themeColor of -1 takes the primary text color of the toolbar theme; when that theme
	 * attribute is missing, accentColor keeps its previous value. Main controls use accentColor,
	 * and the shuffle and repeat icons use iconColor.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context baseColor = ThemeUtils.getThemedContext(this, resId);
				themeColor = ThemeUtils.getPrimaryTextColor(baseColor);
				accentColor = themeColor;
			}
		} else {
			accentColor = themeColor;
		}
		// Secondary icons default to the accent color
		iconColor = accentColor;
		
		{
			// Now get an alternate color for the secondary/status icons
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// iconColor starts as the accent and is replaced by the theme's secondary text color,
			// with the accent passed to that lookup, when the theme resolves.
			if (resId != 0) {
				Context baseColor = ThemeUtils.getThemedContext(this, resId);
				iconColor = ThemeUtils.getSecondaryTextColor(baseColor, accentColor);
			}
		}

		ImageView imgButton = (ImageView) findViewById(R.id.play);
		if (imgButton != null) {
			imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imgButton = (ImageView) findViewById(R.id.pause);
		if (imgButton != null) {
			imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imgButton = (ImageView) findViewById(R.id.prev);
		if (imgButton != null) {
			imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imgButton = (ImageView) findViewById(R.id.next);
		if (imgButton != null) {
			imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imgButton = (ImageView) findViewById(R.id.indicator_shuffle);	// icon color
		if (imgButton != null) {
			imgButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imgButton = (ImageView) findViewById(R.id.indicator_repeat);	// icon color
		if (imgButton != null) {
			imgButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Shuffle on tints the icon with the accent color; sequential uses the plain icon color, and
	 * any other mode resets both image and tint before returning.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);	// icon color
		if (shuffleButton != null) {
			int color = iconColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = iconColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Repeat-one swaps in its own drawable; off and all-tracks share the repeat drawable and
	 * differ only by tint, accent for all-tracks and icon color for off.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {		
		ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			int color = iconColor;
			switch (repeatMode) {
			case OFF:
				imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconColor;
				break;
			case ONE_TRACK:
				imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imgView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
    
	/**
	 * With the menu item present, the action view expands now and the flag is cleared; otherwise
	 * the flag stays set so onCreateOptionsMenu or the saved state can start it later.
	 */
	private void updateRefreshIcon() {
		refreshing = true;
		if (refreshMenuItem != null) {
			refreshing = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
    
    private void stopRefreshIcon() {
		if (refreshMenuItem != null) {    
	    	MenuItemCompat.collapseActionView(refreshMenuItem);
		}
    	refreshing = false;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int subItemId;
				Playlist.ShuffleMode mode = getShuffleMode();
				switch (mode) {
				case SEQUENTIAL:
					subItemId = R.id.shuffle_mode_off;
					break;
				default:
					subItemId = R.id.shuffle_mode_on;
					break;
				}
				item = subMenu.findItem(subItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int subItemId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					subItemId = R.id.repeat_mode_off;
					break;
				}
				item = subMenu.findItem(subItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True when the service holds this playlist, whether or not it is playing right now.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
	}
    
	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ID_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_ID_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ID_FOR_ALARM : {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
        pendingPermissionType = -1;
		pendingPermissionItem = -1;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
    		if (canWriteSettings()) {
    			// Invoke the same request we just sent, this time with permission granted
    			if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
    				requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
    			}
    		} else {
    			pendingPermissionType = -1;
    			pendingPermissionItem = -1;
    		}
    	}
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				// With no service yet, a play tap does nothing.
				if (audioService != null) {
			    	audioService.setPlaylist(playlist);
			    	audioService.startIndex = 0;
			        Intent intent = new Intent(audioService.getPlayAction(), null, Audio177964.this, audioService.getClass());
			        intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			        intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			        startService(intent);
					getEventName();
					getString(R.string.Audio177964_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio177964");
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
			        Intent intent = new Intent(audioService.getPauseAction(), null, 
			        		Audio177964.this, audioService.getClass());
			        startService(intent);
				}
				return;
			} else if (id == R.id.stop) {
				if (audioService != null) {
			        Intent intent = new Intent(audioService.getStopAction(), null, 
			        		Audio177964.this, audioService.getClass());
			        startService(intent);
				}
				return;
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
			    	Intent intent = new Intent(audioService.getPreviousAction(), null, 
				    		this, audioService.getClass());
				    startService(intent);
			    	return;
				} else if (playlist != null) {
					playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
					return;
				} else {
					Toast.makeText(Audio177964.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
			    	Intent intent = new Intent(audioService.getNextAction(), null, 
				    		this, audioService.getClass());
				    startService(intent);
			    	return;
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
					return;
				} else {
					Toast.makeText(Audio177964.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.indicator_shuffle) {
		    	// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
		    	// toast.
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
		    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Audio177964.this.getString(R.string.audio_shuffle_is_on));
		    		return;
		    	} else {
		    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Audio177964.this.getString(R.string.audio_shuffle_is_off));
		        	return;
		    	}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio177964.this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio177964.this.getString(R.string.repeating_all_songs));
				return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, Audio177964.this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				return;
			}
		}
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so a later save does not
						// bring the dialog back.
						showingTrackInfo = false;
					}
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
	            })
		        .create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and forgets the item; with no task
			// running the dialog only closes.
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(Audio177964.DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return d;
		
		default:
			return super.onCreateDialog(id);
		
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled so its callback cannot post a dialog for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Skipped unless the dialog was really asked for and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				} else {
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}
        	View infoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        	View infoLineView = trackInfoView.findViewById(R.id.artist_line);
        	TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        		if (infoHeadingView != null) {
	        		infoHeadingView.setVisibility(View.VISIBLE);
        		}
        		if (infoLineView != null) {
	        		infoLineView.setVisibility(View.VISIBLE);
        		}
        		if (infoTextView != null) {
					infoTextView.setText(trackInfoArtist);
	        		infoTextView.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (infoHeadingView != null) {
	        		infoHeadingView.setVisibility(View.GONE);
        		}
        		if (infoLineView != null) {
	        		infoLineView.setVisibility(View.GONE);
        		}
        		if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
        		}
        	}
        	infoHeadingView = trackInfoView.findViewById(R.id.album_heading);
        	infoLineView = trackInfoView.findViewById(R.id.album_line);
        	infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        		if (infoHeadingView != null) {
	        		infoHeadingView.setVisibility(View.VISIBLE);
        		}
        		if (infoLineView != null) {
	        		infoLineView.setVisibility(View.VISIBLE);
        		}
        		if (infoTextView != null) {
					infoTextView.setText(trackInfoAlbum);
	        		infoTextView.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (infoHeadingView != null) {
	        		infoHeadingView.setVisibility(View.GONE);
        		}
        		if (infoLineView != null) {
	        		infoLineView.setVisibility(View.GONE);
        		}
        		if (infoTextView != null) {
	        		infoTextView.setVisibility(View.GONE);
        		}
        	}
        	infoHeadingView = trackInfoView.findViewById(R.id.year_heading);
        	infoLineView = trackInfoView.findViewById(R.id.year_line);
        	infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
        		if (infoHeadingView != null) {
	        		infoHeadingView.setVisibility(View.VISIBLE);
        		}
        		if (infoLineView != null) {
	        		infoLineView.setVisibility(View.VISIBLE);
        		}
        		if (infoTextView != null) {
					infoTextView.setText(trackInfoYear);
	        		infoTextView.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (infoHeadingView != null) {
	        		infoHeadingView.setVisibility(View.GONE);
        		}
        		if (infoLineView != null) {
	        		infoLineView.setVisibility(View.GONE);
        		}
        		if (infoTextView != null) {
	        		infoTextView.setVisibility(View.GONE);
        		}
        	}
        	infoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        	infoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        	infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        		if (infoHeadingView != null) {
	        		infoHeadingView.setVisibility(View.VISIBLE);
        		}
        		if (infoLineView != null) {
	        		infoLineView.setVisibility(View.VISIBLE);
        		}
        		if (infoTextView != null) {
					infoTextView.setText(trackInfoShoutcast);
	        		infoTextView.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if (infoHeadingView != null) {
	        		infoHeadingView.setVisibility(View.GONE);
        		}
        		if (infoLineView != null) {
	        		infoLineView.setVisibility(View.GONE);
        		}
        		if (infoTextView != null) {
	        		infoTextView.setVisibility(View.GONE);
        		}
        	}
        	infoHeadingView = trackInfoView.findViewById(R.id.description_heading);
        	infoLineView = trackInfoView.findViewById(R.id.description_line);
        	infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        		if (infoHeadingView != null) {
	        		infoHeadingView.setVisibility(View.VISIBLE);
        		}
        		if (infoLineView != null) {
	        		infoLineView.setVisibility(View.VISIBLE);
        		}
        		if (infoTextView != null) {
					infoTextView.setText(trackInfoDescription);
	        		infoTextView.setVisibility(View.VISIBLE);
					// Restore the saved scroll position once the layout is done
					final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the dialog has laid out the
					// description text.
					if (scrollview != null) {
						scrollview.post(new Runnable() {
							@Override
							public final void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
        		}
        	} else {
        		if (infoHeadingView != null) {
	        		infoHeadingView.setVisibility(View.GONE);
        		}
        		if (infoLineView != null) {
	        		infoLineView.setVisibility(View.GONE);
        		}
        		if (infoTextView != null) {
					infoTextView.setVisibility(View.GONE);
        		}
        	}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem ae = pendingItem;
			if (ae != null) {
		        // Live streams go to StreamInfoTask; a URL known to fail skips the query and opens
		        // the dialog with empty metadata at once.
		        if (ae.type.isLive()) {
		        	// A URL that already failed is not queried again
		        	if (isNewHtml(ae.uri)) {
		        		// A lookup with no metadata records its URL, so the next request for it
		        		// skips the query.
		        		pendingItem = ae;
				    	StreamInfoTask newTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
				    		@Override
				    		public final void onResult(StreamMetadata streamMetadata) {
				    			if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
				    				lastBadHtml = ae.uri;
				    			}
				    			showTrackInfoDialog(ae, streamMetadata);
				    		}
				    	});
						trackInfoTask = newTask;
						newTask.execute(new String[]{ae.uri});
						return;
		        	}
					showTrackInfoDialog(ae, StreamMetadata.empty());
					return;
		        }
		        pendingItem = ae;
		        TrackInfoListener listener = new TrackInfoListener() {
		        	@Override
		        	public final void onTrackInfo(TrackMetadata trackMetadata) {
		        		// File tracks are handled by Audio177964TrackInfoListener with this
		        		// activity and the item.
		        		new Audio177964TrackInfoListener(Audio177964.this, ae).onTrackInfo(trackMetadata);
		        	}
		        };
		        // Bundled assets are opened as file descriptors under the playlist folder; e.g.
		        // folder "audio" and uri "a.mp3" give "audio/a.mp3", and an empty or null folder
		        // uses the uri alone.
		        if (ae.isAsset()) {
			    	TrackInfoTask newTask = new TrackInfoTask(listener);
					trackInfoTask = newTask;
			        try {
				        String url = ae.uri;
				        String folder = playlist != null ? playlist.folder : null;
				        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
			            newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
			            return;
			        } catch (IOException e) {
			            e.printStackTrace();
						// On an open failure the task is forgotten and the dialog opens with null
						// metadata.
						trackInfoTask = null;
				        pendingItem = null;
		                if (handler != null) {
			                handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showTrackInfoDialog(ae, null);
								}
                        	});
		                }
		                return;
			        }
		        }
				// Other tracks are looked up by URI.
				TrackInfoTask newTask = new TrackInfoTask(listener);
				trackInfoTask = newTask;
				newTask.execute(new String[]{ae.uri});
				return;
			}
			// With no item to look up, the progress dialog is removed and an error event is
			// logged.
			if (handler != null) {
		        handler.post(new Runnable() {
		        	@Override
		        	public final void run() {
		        		removeDialog(DIALOG_GETTING_TRACK_INFO);
		        	}
		        });
			}
	        Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			break;
		}
	}

	/**
	 * Starts the blink timer.
	 */
	private void startTimeBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}
	
	private void stopTimeBlink() {
		// Stops only once the label is known, and forces it visible so a stop never leaves the
		// time hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private SharedPreferences getPrefs() {
        return getSharedPreferences(GLOBAL_PREF_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
    	// The mode is stored in preferences; fall back to the playlists when it is missing
        Playlist.ShuffleMode shuffleMode = null;	
		// The stored name defaults to SEQUENTIAL, and valueOf throws on a name that is not a
		// constant; the playlist and service fallbacks apply only when no preferences object is
		// returned.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(GLOBAL_PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
        if (shuffleMode == null) {
        	if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
        	} else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
        	} else {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
		return shuffleMode;
    }
    
    private Playlist.RepeatMode getRepeatMode() {
    	// The mode is stored in preferences; fall back to the playlists when it is missing
        Playlist.RepeatMode repeatMode = null;	
		// Same lookup for repeat, defaulting to OFF.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(GLOBAL_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
        if (repeatMode == null) {
        	if (playlist != null) {
                repeatMode = playlist.repeatMode;
        	} else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
        	} else {
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
        }
		return repeatMode;
    }
	
    private boolean canWriteSettings() {
		// Before Android 6.0 (API 23, M) writing system settings needs no runtime grant, so true
		// is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
    }

    /**
     * Empty text is ignored.
     */
    private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio177964.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

    private boolean hasTelephony() {
    	// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE rules it
    	// out.
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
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
	protected void onStart() {
    	super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
    	if (!serviceBound && !bindRequested) {
	        bindRequested = true;
	        Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START",
	        		null, this, AudioService.class);
	        intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	// Bind to the cache service; the cache sync task starts once it is bound.
    	if (!cacheBound) {
			// The cache sync task starts from the connection callback, not here.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	}
        if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
			intentFilter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
			// The default category is added to each filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
        }
        if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
        }
        if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("pro.holy.bible.king.james.Audio177964.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
        }
        refreshPlaybackUi();
    }
    
    @Override
	protected void onStop() {
    	super.onStop();
    	if (playlistExpandable) {
    		if (!Audio177964_PlaylistManager.isSaving(this)) {
    	        savePlaylist();
    		}
    	}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
    	// Unbinding is skipped while a bind is still pending, and bindRequested stays set in that
    	// case.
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
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        trackTitleView = null;
	   	seekBar = null;	   	
    	stopTimeBlink();
    	stopRefreshIcon();
    }

	@Override
	protected void onUserLeaveHint() {
		
	}

    @Override
    protected void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is captured only while the dialog is open; otherwise the last saved value is not
		// written.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionAllowed) {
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
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (refreshing) {
        		updateRefreshIcon();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio177964_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio177964");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat entries need a playlist; without one they fall through to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // We only show a toast when the icon is clicked on the UI
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null); // We only show a toast when the icon is clicked on the UI
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // We only show a toast when the icon is clicked on the UI
				handled = true;
			}
			break;
		case R.id.share: {
			// Share text prefers the service's now-playing text plus the URI of a shareable
			// current item, then the playlist's current item, then a display name; e.g. a service
			// on "Track A" with a shareable item gives the listening_to text followed by a space
			// and the URI.
			Intent intent = null;
			String trackAndAlbum = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0) {
					if (!trackName.equals(getString(R.string.no_track))) {
						trackAndAlbum = getString(R.string.listening_to, trackName);
					}
				}
				AudioItem ae = audioService.getCurrentItem();
				if (ae != null && ae.isShareable()) {
					if (trackAndAlbum.length() > 0) {
						trackAndAlbum += " ";
					}
					trackAndAlbum += ae.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem ae = playlist.getCurrentItem();
				trackAndAlbum = Audio177964.this.buildNowPlayingText(ae);
			}
			if (trackAndAlbum.length() == 0) {
				trackAndAlbum = getString(R.string.listening_to, 
						DisplayNames.getName(this, currentIndex)); 
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackAndAlbum);
			startActivity(intent);
			handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); // We only show a toast when the icon is clicked on the UI
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); // We only show a toast when the icon is clicked on the UI
			break;
		case R.id.stop:
			if (audioService != null) {
		        Intent intent = new Intent(audioService.getStopAction(), null, 
		        		Audio177964.this, audioService.getClass());
		        startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logPlay = false;
		switch (item.getGroupId()) {
		// Track info: the progress dialog is shown, and onPrepareDialog starts the lookup for
		// pendingItem.
		case 6:
			if (playlist != null) {
				AudioItem ae = playlist.getItem(id);
				if (ae != null) {
					ae.type.isLive();
			        pendingItem = ae;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_REQUEST_ID_FOR_RINGTONE, id);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_ID_FOR_RINGTONE, id);
				}
				return true;
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_REQUEST_ID_FOR_NOTIFICATION, id);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_ID_FOR_NOTIFICATION, id);
				}
				return true;
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_REQUEST_ID_FOR_ALARM, id);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_ID_FOR_ALARM, id);
				}
				return true;
			}
			break;
		// Share sends buildNowPlayingText for that row; with no playlist or item a toast explains
		// instead.
		case 4:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
			    	AudioItem ae = playlist.getItem(id);
			    	if (ae != null) {
			    		String trackAndAlbum = buildNowPlayingText(ae);
			    		if (trackAndAlbum.length() == 0) {
							trackAndAlbum = getString(R.string.listening_to, 
									DisplayNames.getName(this, currentIndex)); 
			    		}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackAndAlbum);
			    	} else {
						Toast.makeText(Audio177964.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
			    	}
				} else {
					Toast.makeText(Audio177964.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		// Download and auto-play: a play intent for the row is wrapped in a PendingIntent, along
		// with a PendingIntent that reloads the saved playlist, and the cache service fires it
		// after the download.
		case 11:
			if (playlist != null) {
				AudioItem ae = playlist.getItem(id);
				if (ae != null && ae.isCacheable() && !ae.type.isLive()) {
					// Each PendingIntent gets its own request code from RequestCodes.next, keeping
					// the two apart.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = ae.title;
					Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", id);
					playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
							Audio177964_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
					}
					Intent loadIntent = Audio177964_PlaylistManager.createLoadIntent(this, "Audio177964_playlist.json");
					playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly; otherwise the same request goes to
					// it as a DOWNLOAD intent.
					if (audioCacheService != null) {
						audioCacheService.download(ae.uri, false, true, autoplayIntent);
					} else {
						Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", ae.uri);
						downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
						downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(downloadIntent);
					}
					logPlay = true;
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem ae = playlist.getItem(id);
				// Plain download, for cacheable non-live items only, with auto-play off.
				if (ae != null && ae.isCacheable() && !ae.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(ae.uri);
						return true;
					}
					Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, 
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", ae.uri);
					intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem ae = playlist.getItem(id);
				if (ae != null) {
					audioCacheService.cancelDownload(ae.uri);
					return true;
				}
			}
			break;
		// Both play groups start the row's track and log a play.
		case 14:
		case 15:
			playTrack(id);
			logPlay = true;
			break;
		// Pause and stop act only when the row is the service's current track in this playlist.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.startIndex = 0;
		    	audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, 
		        		Audio177964.this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.startIndex = 0;
		    	audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, 
		        		Audio177964.this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 18:
			// Reset seeks the service to 0 when the row is its current track and clears the cached
			// progress; for other rows only the cache progress is cleared, and only a change
			// redraws the list.
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
			    	audioService.setAutoPlay(false);
			    	audioService.seekTo(0);
		    		if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(id), 0);
		    		}
		    		reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(id), 0);
					reset = true;
				}
				if (reset) {
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
				}
			}
			break;
		case 19:
			// Delete removes the cached file, directly through the bound service or through a
			// DELETE intent.
			if (playlist != null) {
				AudioItem ae = playlist.getItem(id);
				if (ae != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(ae.uri);
						return true;
					}
					Intent intent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, 
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", ae.uri);
					startService(intent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Only play actions log an analytics event; every handled group returns true.
		if (logPlay) {
			getEventName();
			getString(R.string.Audio177964_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio177964");
		}
		return true;
	}
}
