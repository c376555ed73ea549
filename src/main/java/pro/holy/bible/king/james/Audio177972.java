/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a second bound AudioCacheService for downloaded copies and a PlaylistManager service that
 * loads, expands and saves the playlist as a JSON file. User actions reach the services as intents
 * sent through startService, while state flows back through LocalBroadcastManager receivers
 * registered in onStart and removed in onStop. The activity and the service may share one Playlist
 * object: when the service already holds an equal playlist the activity adopts it, otherwise the
 * activity hands its own over. Shuffle and repeat modes live in a named preferences file and are
 * pushed to both playlists. Setting a ringtone passes through write-settings and storage
 * permission checks before a SetRingtoneService intent is sent.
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

import pro.holy.bible.king.james.AudioService.PlaybackState;
import pro.holy.bible.king.james.CacheItem.CacheState;
import pro.holy.bible.king.james.Playlist.AdvanceReason;
import pro.holy.bible.king.james.Playlist.LoadMode;
import pro.holy.bible.king.james.Playlist.RepeatMode;
import pro.holy.bible.king.james.Playlist.ShuffleMode;

/**
 * Besides the Android lifecycle, the class implements the adapter's click and context-menu
 * callbacks, so a list row reports its index here and that index is what playTrack and the
 * context-menu handlers act on.
 */
public class Audio177972 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
	/**
	 * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
	 * with the key "none".
	 */
	private static AdHelper adHelper = new AdHelper();
	private int controlsColor;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRequest cacheHelper;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
	 * under "StatusText", and compared with the no_track string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;
	private boolean cacheServiceBound;
	/**
	 * When true, the next playlist hand-off (the service connection or updateList) starts track 0.
	 * onCreate resets it to false, and each hand-off that plays clears it.
	 */
	private boolean refreshPending;
	/**
	 * Set when the refresh animation was requested before the options menu existed;
	 * onCreateOptionsMenu then expands the refresh item. The flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resource arrays describe a playlist that the PlaylistManager must
	 * expand. It switches onCreate to the service-based load, makes onStop save the playlist and
	 * makes onRestart resume ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configurationRetained;
	private MenuItem refreshMenuItem;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Track whose info dialog is being prepared. onPrepareDialog for dialog 3 reads it, and
	 * showTrackInfo and cancellation clear it. It is parcelled across recreation so that the fetch
	 * can restart.
	 */
	AudioItem pendingTrackItem;
	private Playlist playlist;
	/**
	 * Starts at -1; passed to DisplayNames.getName when a share message would otherwise be empty.
	 */
	int lastTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
	 * the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 (track info) is open; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills nothing when it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings hold the contents of the info dialog. showTrackInfo sets them, and
	 * each is saved and restored under its own key, so a dialog recreated after rotation reappears
	 * with the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	private static boolean sPreferredPlayer = true;
	/**
	 * Fallback text and icon colors, used until applyThemeColors derives them from the toolbar
	 * theme or from an accent passed to applyColors.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * serviceBinding marks a bind request in flight, so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Pending write-settings or permission request. The request code is 1, 2 or 3 for ringtone,
	 * notification or alarm, and pendingRingtoneType holds the playlist index that
	 * onContextItemSelected passes in as ringtoneType. Both return to -1 once the request ends or
	 * is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * shareEnabled controls the share entry of the context menu; showShareAction controls the
	 * toolbar share action.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on each blinker tick to flash the current time while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread together with the activity, so runnables posted from track-info
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;

	/** This is the index of the track that should be auto-played when the
	 * service is bound. A value of -1 means that the track should not be autoplayed. */
	private int autoPlayTrack = -1;
	
	
	/**
	 * Bound in onStart and in playTrack. On connect it refreshes the controls, then reconciles the
	 * service's playlist with the activity's before any pending autoplay runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; the result may be null, and the
			// checks below allow for that.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
	        // Runs before the playlist reconciliation, so the controls first reflect whatever the
	        // service was already playing.
	        updateSeekBar();
			if (audioService != null) {
				// A paused service that holds this playlist makes the time label flash, matching
				// the handling of the Paused broadcast.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
	        
			// If the service already holds the same playlist, the activity adopts the
			// service's copy. If the service has no tracks yet, it gets the activity's playlist.
			if (playlist != null && audioService != null) {
				// startIndex is set to 0 and autoplay turned off in both branches, so connecting
				// alone never starts playback.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// Adopting the service's object means later changes such as
						// setCurrentIndex or shuffle act on the very list the service plays; the
						// adapter is pointed at it as well.
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A missing or empty service playlist is replaced by the activity's own.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An autoplay index from the launching intent wins over refreshPending; both are
				// consumed here so a later connection does not replay them. Example: AutoPlayTrack
				// 2 plays index 2, then autoPlayTrack becomes -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Icons are refreshed from the stored modes after every connect, whatever the playlist
			// outcome.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is switched to the shared cache file and this activity's own
	 * cache file is merged in. CacheSyncTask starts only after these calls, and it reads
	 * audioCacheService through the activity, which is why it is created here rather than in
	 * onStart.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio177972_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio177972.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};
	
	/**
	 * Each tick flips the current-time view: with blinkVisible false the first tick hides the view
	 * and sets the flag, and the next tick shows it again. stopBlink ends the cycle with the view
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It stops rescheduling itself as soon as
	 * isPlaying is false, and updateSeekBar posts it again when playback is running.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			// A position of -1 means the service has none; the label then reads 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setTimeCurrent(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setTimeCurrent("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	
	@Override
	protected final void applyColors(int primary, int accent) {
		if (primary != -1) {
			controlsColor = primary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(accent);
	}
	

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(listIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(listIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, as reported by hasTelephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
		}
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
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		
		playTrack(index);
		String eventName = eventName();
		String label = getString(R.string.Audio177972_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177972");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio177972_activity_title);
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

	
	/** 
	 * Returns from the write-settings screen and continues a pending ringtone
	 * request if the permission was granted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettings. When access was granted, the stored
		// request is retried through checkPermissionAndSet, which takes pendingRingtoneType as the
		// playlist index; otherwise both pending values are dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					checkPermissionAndSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	/**
	 * Dispatches the control-bar buttons by view id. Play, pause and stop go to the service as
	 * action intents. Prev and next go to the service only when it holds this playlist; otherwise
	 * they just move the activity playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
	
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the service this playlist and asks it to start at the playlist's
				// current index, or at 0 with no playlist; nothing happens before the service is
				// bound.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
				serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				String eventName = eventName();
				String label = getString(R.string.Audio177972_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio177972");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
			}
		} else if (id == R.id.indicator_shuffle) {
			ShuffleMode mode = getShuffleMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, and each change is announced with a toast.
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Decodes the menu entry: the item id is the playlist index and the group id the action. An id
	 * of -1 or an unknown group falls through to super. Each handled group returns true, even when
	 * its checks skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int listIndex = item.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int menuItemId = item.getGroupId();
		Intent intent = null;
		switch (menuItemId) {
			case 1: // Ringtone
				// Ringtone, notification and alarm share one path. With write-settings access the
				// request goes straight to the storage permission check; without it, access is
				// requested first. The group number doubles as the request code that later selects
				// the ringtone type.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSet(1, listIndex);
					} else {
						requestWriteSettings(1, listIndex);
					}
				}
				break;
			case 2: // Notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSet(2, listIndex);
					} else {
						requestWriteSettings(2, listIndex);
					}
				}
				break;
			case 3: // Alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSet(3, listIndex);
					} else {
						requestWriteSettings(3, listIndex);
					}
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							// describeTrack builds the share text; the fallback below uses
							// lastTrackIndex.
							String message = describeTrack(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.type.isLive();
						// Dialog 3 is the progress dialog; its onPrepareDialog starts fetching
						// info for pendingTrackItem, and the result later replaces it with dialog
						// 2.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11: // Cache & Play
			    if (playlist != null) {
			        AudioItem audioItem = playlist.getItem(listIndex);
			        // Cache & Play accepts only cacheable, non-live items. The play intent for
			        // this index, with the playlist id, manager prefix and title, is wrapped in a
			        // PendingIntent. A second PendingIntent that reloads the playlist from its
			        // JSON file travels inside it, and the cache download receives the result as
			        // its autoplay intent.
			        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.next; with flags
                        // 0, a PendingIntent matching an existing one in intent and request code
                        // would be reused.
                        int requestCode = RequestCodes.next();
                        Playlist passPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        int index = listIndex;
                        playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (passPlaylist != null) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", passPlaylist.id);
                        }
                        String prefix = Audio177972_PlaylistManager.getPrefix();
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
                        }
                        String filename = "Audio177972_playlist.json";
                        Intent loadIntent = Audio177972_PlaylistManager.createLoadIntent(this, filename);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request is sent as a DOWNLOAD intent built on the application
                            // context.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            String eventName = eventName();
                            String label = getString(R.string.Audio177972_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio177972");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
			        }
                }
			    break;
			case 12: // Cache
                // Cache only: the same eligibility test as above, but with autoplay off and no
                // play intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
			case 13: // Uncache
                // Uncache acts only through a bound cache service; there is no intent route for
                // it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
			case 14: // Play
			// Groups 14 and 15 both play the chosen row.
			case 15:
                playTrack(listIndex);
			    String eventName = eventName();
				String label = getString(R.string.Audio177972_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio177972");
                break;
			case 16: // Pause
			    {
			        boolean shouldPause = false;
			        if (audioService != null && playlist != null) {
			            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
			                shouldPause = true;
			            }
			        }
			        if (shouldPause) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
			        }
			    }
			    break;
			case 17: // Stop
                {
                    boolean shouldStop = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            shouldStop = true;
                        }
                    }
                    if (shouldStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
			    break;
			case 18: // Reset playback position
                // For the service's current track the reset also seeks to 0; for any other row
                // only the stored cache progress is cleared, which needs the cache service. The
                // list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(listIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
			case 19: // Delete
                // Delete, like Cache, falls back to a DELETE intent when the cache service is not
                // bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the controls, restores saved state, then obtains the playlist: through the
	 * PlaylistManager service when it is expandable, or directly from the resource arrays
	 * otherwise. Binding to the services waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio177972_activity_title);
        // The music controls come from a ViewStub; setInflatedId(NO_ID) lets the inflated root
        // keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

		// The buttons are assigned only if not already set, and a listener is added only when the
		// view exists in the layout.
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
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
		    button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
		    button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
		    button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
		    button.setOnClickListener(this);
		}
		

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size: changes in the adapter's contents do not resize the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// True when a track info dialog was showing or being prepared
		boolean restoringTrackInfo = false;
		// Restores what onSaveInstanceState wrote. A parcelled pendingTrackItem means an info
		// fetch was under way, which also counts as restoring track info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is put back at once, before any service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh launch; after recreation the saved state governs
		// and autoPlayTrack stays -1.
		if (intent != null && savedInstanceState == null) {
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
        refreshPending = false;
		
		// While the manager is already loading, no new load starts; the flags are recomputed only
		// on a fresh launch, and the refresh animation resumes if an expansion is running.
		if (!Audio177972_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177972_track_types, R.array.Audio177972_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while a track info dialog is showing or being restored,
                // the load passes 0 instead.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177972.PlaylistManager.action.LOAD", null, this, Audio177972_PlaylistManager.class);
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177972_playlist.json");
                loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, keyed by the activity name plus a fixed playlist suffix.
                Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
                String eventName = "Audio177972";
                p.key = eventName + "/playlist_513723_552196_177972";
                p = p.fromResources(this, R.array.Audio177972_track_files, R.array.Audio177972_track_titles,
                    R.array.Audio177972_track_descriptions, R.array.Audio177972_track_types);
                p.loadMode = LoadMode.AUTOMATIC;
                // Modes come from preferences, so the new list matches what the user last chose.
                p.shuffleMode = getShuffleMode();
                p.repeatMode = getRepeatMode();
                p.ownerClassName = getClass().getName();
                playlist = p.build();
                updateList();
            }
		} else {
		    if (savedInstanceState == null) {
	            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177972_track_types, R.array.Audio177972_track_files);
	            needRefreshAction = playlistExpandable;
		    }
            if (Audio177972_PlaylistManager.isExpanding(this)) {
    	        updateRefreshAction();
	        }
		}

		// Hardware volume keys then adjust media volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
		    displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the accent from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when it is closed. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running info task. Other ids go to
	 * super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
				return dialog;
			}
		case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					    // Cancelling does nothing when no task was started; otherwise the task is
					    // interrupted, and removeDialog discards the cached instance so the next
					    // showDialog(3) builds a new one.
					    if (trackInfoTask != null) {
	                        trackInfoTask.cancel(true);
	                        trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * The refresh item is kept only when the playlist is expandable. Its reference lets
	 * updateRefreshAction expand it later, and a start deferred through startProgressWhenReady is
	 * applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
	    } else {
	        menu.removeItem(R.id.share);
	    }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
	            updateRefreshAction();
	        }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
	    // The inflater and the filled menu go on to the base class's createOptionsMenu, whose
	    // result is returned.
	    return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Cancels any track info task and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
    
	/**
	 * Refresh saves the scroll position and then asks the manager to rebuild the playlist. Items
	 * left unprocessed, including the shuffle choices, are passed on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean processed = false;
		
		switch (id) {
		    case R.id.refresh:
                {
                    saveListPosition();
                    requestPlaylistExpansion();
                    String eventName = eventName();
                    String label = getString(R.string.Audio177972_activity_title);
                    Analytics.logEvent("Audio", "Refresh", "Audio177972");
                    Analytics.logEvent("Audio", "Refresh", null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                processed = true;
                break;
            case R.id.share:
                {
                    String message = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as a title.
                        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareable()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeTrack(audioItem);
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                shuffleMode = (id == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
		        // processed stays false, so after the mode is set the item still reaches
		        // super.onOptionsItemSelected.
		        processed = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat choices need an activity playlist; without one the item is left to
                // super.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
		            processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
		            processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
		            processed = true;
                }
                break;
		}
		
		if (!processed)
		    if (super.onOptionsItemSelected(item)) {
		        return true;
		    } else {
		        return false;
		    }
		return true;
	}

	/**
	 * Stores the list position on every pause so updateList can scroll back to it; commit writes
	 * it synchronously.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		configurationRetained = false;
	}
	
	/**
	 * Fills a dialog each time it is shown. For 2 it writes the saved track info into the view,
	 * hiding each heading, rule and text group whose value is empty. For 3 it starts the fetch
	 * whose result ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Dialog 2 can be shown again by the framework after recreation; when showingTrackInfo
			// is false its fields are left as they were.
			if (!showingTrackInfo) {
				return;
			}
			if (trackInfoView == null) {
				return;
			}
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the track_has_no_title string instead of being hidden.
				String title;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title = trackInfoTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}
				textView.setText(title);
			}
			
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting defers the scroll until the description has been laid out;
						// scrolling at once would find no content height to move into.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// With no item to describe, a toast is posted, the error is logged and no fetch
			// starts.
			if (pendingTrackItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
				        	showToast(getString(R.string.track_has_no_info));
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				return;
			}
			final AudioItem item = pendingTrackItem;
			// Live streams use StreamInfoTask unless their URL equals lastBadHtml, in which case
			// empty metadata is shown at once without a request.
			if (item.type.isLive()) {
				if (isNewBadHtml(item.uri)) {
					pendingTrackItem = item;
					StreamInfoListener listener = new StreamInfoListener(item);
					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				} else {
					showTrackInfo(item, StreamMetadata.empty());
				}
			} else {
				pendingTrackItem = item;
				StreamInfoListener listener = new StreamInfoListener(item);
				// Asset tracks are opened through AssetManager, under the playlist folder when one
				// is set: folder "audio" and uri "a.mp3" give "audio/a.mp3". A failed open clears
				// the task and the pending item and posts a could_not_get_info toast.
				if (item.isAsset()) {
					TrackInfoTask task = new TrackInfoTask(listener);
					trackInfoTask = task;
					try {
					    String filename = item.uri;
			            String folder = (playlist != null) ? playlist.folder : null;
		            	if ((folder != null) && (!"".equals(folder))) {
		            		filename = folder + "/" + filename;
		            	}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						AssetFileDescriptor[] list = new AssetFileDescriptor[] { afd };
						task.execute(list);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
						        	showToast(getString(R.string.could_not_get_info));
								}
							});
						}
					}
				} else {
					// Other tracks pass their URI to TrackInfoTask; the listener forwards the
					// result to Audio177972TrackInfoListener.
					TrackInfoTask task = new TrackInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is about to show; a repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
				int id;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu submenu = repeat.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
	                case ONE_TRACK:
	                    id = R.id.repeat_mode_single;
	                    break;
	                case ALL_TRACKS:
	                    id = R.id.repeat_mode_all;
	                    break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1, 2 and 3 come from checkPermissionAndSet and choose ringtone, notification
	 * or alarm, while pendingRingtoneType supplies the playlist index. The pending values are
	 * cleared for every outcome, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
		case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
	}
	
	/**
	 * Ads resume on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is retained across a configuration change; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    configurationRetained = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys read back in onCreate. The scroll offset is saved only while the info dialog
	 * is open, so a closed dialog restores to the top.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
		        View view = trackInfoView.findViewById(R.id.scrollview);
		        if (view != null) {
		            trackInfoScrollY = view.getScrollY();
		            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		        }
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

	/**
	 * Binds both services and registers the three local receivers, each step guarded so repeated
	 * starts do not repeat it; onStop reverses all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start, so a changed preference takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding blocks a second bind while the first is still pending.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent audioServiceIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is bound as well; its sync task starts once it is connected.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers are created only when null; onStop unregisters and nulls them, so the next
		// start registers fresh ones.
		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date before the service connects; they show the idle state
		// while the service is not yet bound.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services and unregisters all receivers. The cached title view and seek bar are
	 * dropped so they are looked up again, and the blink and refresh animations stop.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio177972_PlaylistManager.isSaving(this)) {
	        savePlaylist();
		}
		
		if (cacheSyncTask != null) {
		    cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		stopBlink();
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * An accent of -1 takes the primary text color of the toolbar theme when that attribute
	 * resolves. The secondary color starts equal to the accent and is refined from the same theme.
	 * Transport buttons and time labels take the accent, the shuffle and repeat indicators the
	 * secondary color.
	 */
	private void applyThemeColors(int accent) {
	    if (accent == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accent = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = accent;
            }
	    } else {
	        accentColor = accent;
	    }

	    secondaryColor = accentColor;
	    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	    if (resId != 0) {
	        secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
	    }
        
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
	}

	
	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that row. The
	 * service gets this playlist with autoplay off and a PLAY intent for the index; if it is not
	 * yet bound, the same intent is used to bind it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
        int listIndex = trackIndex;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(listIndex) : null;
		if (item == null) {
		    return;
		}
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the cached view makes setTrackTitle look it up again, and makes
            // updateSeekBar rewrite the title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Make sure the track title is set to the current track
                updateSeekBar();
            }
        }
    }

	
	/**
	 * A requested pause button is shown only while the service plays this playlist; otherwise the
	 * play button is shown instead.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		if (showPause) {
			if (isPlayingCurrentPlaylist()) {
				showPause = true;
			} else {
				showPause = false;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	
	/**
	 * Registers a fresh resource-built playlist as the manager's loaded playlist, then sends
	 * EXPAND with the four resource array ids and the JSON filename, asking for a save afterwards.
	 * The refresh animation starts now and stops on PLAYLIST_EXPANDED or an expansion error.
	 */
	private void requestPlaylistExpansion() {
		Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio177972.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio177972_PlaylistManager.class);
        String eventName = "Audio177972";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = eventName + "/playlist_513723_552196_177972";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
		Audio177972_PlaylistManager.setLoadedPlaylist(expander.build());
		loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177972_track_files);
		loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177972_track_titles);
		loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177972_track_descriptions);
		loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177972_track_types);
		loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177972_playlist.json");
		loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		updateRefreshAction();
	}

	
    /**
     * Binds the adapter to the current playlist, restores the saved scroll position, then consumes
     * a pending autoplay or refresh. Playback starts only if the service is stopped or paused on a
     * different playlist, so a session already running on this list is not restarted.
     */
    private void updateList() {
    	if (recyclerView == null) {
    		return;
    	}
    	
        if (recyclerView.getAdapter() == null) {
            // Create a new adapter from scratch
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
            	R.layout.audio_list_row_audio177972);
            recyclerView.setAdapter(adapter);
        } else {
            // Use the existing adapter to set the new list
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
	        int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        if (playlist == null || audioService == null) {
        	return;
        }
        
        // Example: with AutoPlayTrack 4 and the service paused on another list, track 4 plays; if
        // it is paused on this list nothing plays, but autoPlayTrack is still reset to -1.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean servicePlaylistIsActivityPlaylist = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsActivityPlaylist)) {
            	playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a pending refresh the method returns before refreshPending is reset.
            if (!refreshPending) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean servicePlaylistIsActivityPlaylist = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsActivityPlaylist)) {
                playTrack(0);
            }
        }
        
        refreshPending = false;
    }

    /**
     * Modes are kept in this named file rather than getPreferences, so any activity of the app
     * opening the same name sees them; the list position uses the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", MODE_PRIVATE);
    }
    
	/**
	 * Reads REPEAT_MODE with OFF as default; a stored name that is not a RepeatMode constant makes
	 * valueOf throw IllegalArgumentException. The playlist and service fallbacks apply only when
	 * no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
	    RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	String name = RepeatMode.OFF.name();
            String mode = prefs.getString("REPEAT_MODE", name);
            repeatMode = RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
	   return repeatMode; 
	}

	/**
	 * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	String name = ShuffleMode.SEQUENTIAL.name();
            String mode = prefs.getString("PLAYLIST_MODE", name);
            shuffleMode = ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
	}

	/**
	 * Records the first fully visible row (0 when there is none) plus the playlist's player state
	 * and current track.
	 */
	private void saveListPosition() {
        if (layoutManager != null) {
		    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (listIndex == -1) {
		    	listIndex = 0;
		    }
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
		        SharedPreferences.Editor editor = prefs.edit();
		        if (editor != null) {
			        editor.putInt("listIndex", listIndex);
			        if (playlist != null) {
				        String name = playlist.playerState.name();
			        	editor.putString("playerState", name);
				        int trackIndex = playlist.getCurrentIndex();
			        	editor.putInt("currentTrack", trackIndex);
			        }
			        editor.commit();
		        }
	        }
        }
    }

	/**
	 * True only when both exist and isSamePlaylist reports the service's playlist as the
	 * activity's. Most controls and every service broadcast are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null) {
			return false;
		}
		if (playlist == null) {
			return false;
		}
		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks the seek bar up anew, since onStop nulls it. When the service plays this playlist it
	 * sets max and progress from duration and position, rewrites the title if none is shown,
	 * starts polling while playing and attaches a seek listener; otherwise it resets every control
	 * to the idle state and redraws the list.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached, no text was set, or the text
				// is the no_track placeholder, so an error message set by a broadcast stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeText;
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormat.format(position);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setTimeCurrent(timeText);
				int duration = audioService.getDuration();
				setTimeTotal(duration != -1 ? TimeFormat.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek; progress set by code also fires this callback, with
					// fromUser false, and is ignored.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setTimeCurrent(TimeFormat.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			// The listener is replaced on every call.
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setTimeCurrent("0:00");
		setTimeTotal("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing if the time view was never looked up; otherwise it also forces the view
	 * visible, so stopping during the hidden phase of a blink leaves it shown.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The cursor is remapped only when the service list does not match the activity's playlist
		// but is the same playlist as the new one; a list that is neither returns early and the
		// service keeps its own. Example: the service plays item X at index 3 and the new list
		// holds X at index 5; index 3 no longer yields X, so indexOf finds 5 and the new list's
		// cursor moves there.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
			// The new list takes over the service's playback state before it is handed to the
			// service.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * True only when the cache service is bound, the path is non-empty, and a file exists at the
	 * path the cache service gives for it.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}
    
    /**
     * Example: title "T", artist "A", no album and year "Y" give "T (A, Y)", and the URI follows
     * after a space when the item is shareable. Without a title the URI alone is used. The result
     * is always wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                
                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0)) {
                	hasArtist = true;
                }
                
                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                
                boolean hasYear = false;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                                            
                message = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (audioItem.isShareable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                message = audioItem.uri;
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * A stream URL equal to this value skips the stream info fetch. It is saved and restored under
     * LastBad7Html, and volatile makes a write from another thread visible here.
     */
    volatile String lastBadHtml;
    
    /**
     * True for any non-null URL that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
    	if (url == null) {
    		return false;
    	} else if (url.equals(lastBadHtml)) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    /**
     * statusText is updated even when the view is not found, so the title is kept until a view
     * appears or the state is saved.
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

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
    		if (toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);    		
    		}
    		if (toast != null) {
    			toast.setText(message);
    			toast.show();
    		}
    	}
    }

    /**
     * If the refresh menu item exists it expands now; otherwise the request is remembered in
     * startProgressWhenReady and applied when the menu is created.
     */
    private void updateRefreshAction() {
    	if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
    }
    
    /**
     * Also clears a deferred start, so a later menu creation does not expand the item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * SHUFFLE tints the icon with the accent; SEQUENTIAL restores the shuffle icon in the
     * secondary color.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color = secondaryColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
		    	color = secondaryColor;
	            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            break;
			case SHUFFLE:
		    	color = accentColor;
		    	break;
			default:
	            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     * Applies the mode to the activity playlist, shuffling it when turned on, then to the
     * service's playlist, which is shuffled only when there is no activity list or hasSameOrder
     * returns false. The choice is stored under PLAYLIST_MODE and announced only when a message is
     * given.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist aPlaylist = playlist;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                aPlaylist.shuffle();
            }
        }

        Playlist sPlaylist = null;
        if (audioService != null) {
            sPlaylist = audioService.getPlaylist();
        }
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (aPlaylist == null || !sPlaylist.hasSameOrder(aPlaylist)) {
                    sPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in the secondary color; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both finally tinted with the accent.
     */
    private void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = secondaryColor;
			switch (mode) {
				case OFF:
					color = secondaryColor;
		            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					color = accentColor;
		            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					color = accentColor;
		            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				default:
		            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     * Updates the service first, then the activity playlist, the icon and the REPEAT_MODE
     * preference.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
      		audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
      		playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * The playlist reaches the manager through the static setLoadedPlaylist before SAVE is sent,
     * since the intent carries only the filename.
     */
    private void savePlaylist() {
	    Intent saveIntent = new Intent("pro.holy.bible.king.james.Audio177972.PlaylistManager.action.SAVE", null, this,
	        Audio177972_PlaylistManager.class);
	    saveIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177972_playlist.json");
        Audio177972_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means there is
     * none.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            hasPhone = true;
        } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }
    
    /**
     * Before Android M writing system settings needs no runtime grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, handled in onActivityResult, while No or cancel drops
     * the pending request.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
	    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
	        @Override
		    public void onClick(DialogInterface dialogInterface, int which) {
	        	switch (which) {
		        	case DialogInterface.BUTTON_POSITIVE: // OK button
	                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
	                    startActivityForResult(intent, 50);
	                    break;
		        	case DialogInterface.BUTTON_NEGATIVE: // No button
		        	default:
		                pendingRequestCode = -1;
		                pendingRingtoneType = -1;
		                break;
		        }
		    }
		};
	    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
	        @Override
		    public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
		    }
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * A ringtone needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a direct request
     * asks for it, using the ringtone request code as the permission request code, and
     * onRequestPermissionsResult finishes the job. With it, the matching ringtone type is set at
     * once and the pending values are cleared.
     */
    private void checkPermissionAndSet(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialogInterface, int which) {
		            	switch (which) {
			            	case DialogInterface.BUTTON_POSITIVE:
			    				// Request the permission
			    				ActivityCompat.requestPermissions(Audio177972.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
			    				break;
		                    case DialogInterface.BUTTON_NEGATIVE: // No button
		                    default: {
				                pendingRequestCode = -1;
				                pendingRingtoneType = -1;
		                    }
		                    break;
		            }
		        }};
		        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialogInterface) {
		                pendingRequestCode = -1;
		                pendingRingtoneType = -1;
		            }};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				// Can request permission directly
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			case 1:
				setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
                setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
			}
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
		}
	}
    
	/**
	 * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
	 * for the ringtone type a phone radio; each failure shows a toast and returns. Then
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int listIndex, int ringtoneType) {
		String message;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLive()) {
			message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
		serviceIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(serviceIntent);
	}
	
	/**
	 * Any value other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
	    switch (ringtoneType) {
	    	case RingtoneManager.TYPE_RINGTONE:
	    		resId = R.string.ringtone;
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		resId = R.string.notification_sound;
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		resId = R.string.alarm_sound;
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	    }
		return getString(resId);
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String eventName() {
		String label = "Audio";
		return label.toLowerCase() + "_event";
	}
	
	/**
	 * Task fetching track info, null when none runs; cancelled from the progress dialog and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Holds the item whose info was requested, so the result is shown for that item even if
	 * pendingTrackItem has changed meanwhile. Stream results go to showTrackInfo; file tag results
	 * go to Audio177972TrackInfoListener.
	 */
	class StreamInfoListener implements StreamInfoTask.ResultListener, TrackInfoListener {
		private AudioItem pendingTrackItem;

		StreamInfoListener(AudioItem audioItem) {
			pendingTrackItem = audioItem;
		}
		
		public void onResult(StreamMetadata data) {
			showTrackInfo(pendingTrackItem, data);
		}

		public void onTrackInfo(TrackMetadata info) {
			new Audio177972TrackInfoListener(Audio177972.this, pendingTrackItem).onTrackInfo(info);
		}
		
	}
	
	/**
	 * Clears the task and the pending item first, then on the UI thread removes the progress
	 * dialog, fills the info fields and opens dialog 2. Stream metadata adds the song title after
	 * a blank line and a block of status, listener counts and bitrate; with none, only the title
	 * and description are set and the other fields are emptied.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata data) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
			        removeDialog(3);
					if (data != null && data != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (data.getSongTitle().length() > 0) {
						    trackInfoTitle = item.title + lineSeparator + lineSeparator + data.getSongTitle();
						} else {
					        trackInfoTitle = item.title;
						}
						String status;
						// A non-zero status counts as online.
						if (data.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast =
							status + lineSeparator + 
							getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, data.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, data.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, data.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * Ignores every broadcast while the service plays some other playlist. STATE_CHANGED drives
	 * buttons, seek bar and blinking; POSITION_CHANGED moves the seek bar;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingCurrentPlaylist() == false) {
				return;
			} else if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				int playerType = intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				// A missing STATE extra or an unknown state name makes valueOf throw.
				PlaybackState state = PlaybackState.valueOf(stateText);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				case Playing:
                    updateSeekBar();
		            updatePlayPauseButtons(true);
		            stopBlink();
					break;
				case Paused:
                    updatePlayPauseButtons(false);
    				if (blinker != null) {
    					blinker.start();
    				}
					break;
				case Stopped:
		    		if (seekBar == null) {
		    			seekBar = (SeekBar) findViewById(R.id.seekbar);
		    		}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
			        setTimeCurrent("0:00");
		            updatePlayPauseButtons(false);
    				stopBlink();
					// Stopping blanks a real title but leaves the no_track placeholder in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
	                setTimeCurrent(TimeFormat.format(position));
				}
			} else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while the service is stopped, a non-empty text
				// is blanked unless no_track is already shown.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
                setTrackTitle(trackTitle);
			} else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
		
			if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

    /**
     * LOADED and EXPANDED both replace the activity playlist with the manager's, reapply the
     * stored modes, sync the service and redraw. LOADED also saves the list and refreshes the seek
     * bar and blinking; EXPANDED stops the refresh animation. NOT_LOADED falls back to expansion
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Decided before the playlist is replaced: a service holding no list, or the same
            	// playlist, is given the new list afterwards.
            	boolean servicePlaylistIsActivityPlaylist = false;
                if (audioService != null) {
	                if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
	                	servicePlaylistIsActivityPlaylist = true;
                    }
                }
				RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177972_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
	                playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                syncServicePlaylist(playlist);
	                updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
	                if (servicePlaylistIsActivityPlaylist) {
	                	audioService.setPlaylist(playlist);
	                	audioService.startIndex = 0;
	                }
                    updateSeekBar();
	                
	    			if (audioService != null) {
	    				if (isPlayingCurrentPlaylist()) {
	    					if (audioService.getState() == PlaybackState.Paused) {
	    						if (blinker != null) {
	    							blinker.start();
	    						}
	    					}
	    				}
	    			}
				}
                return;
            } else if ("pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpansion();
                return;
            } else if ("pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean servicePlaylistIsActivityPlaylist = false;
                if (audioService != null) {
	                if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
	                	servicePlaylistIsActivityPlaylist = true;
                    }
                }
				RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177972_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
	                playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                syncServicePlaylist(playlist);
	                updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
	                if (servicePlaylistIsActivityPlaylist) {
	                	audioService.setPlaylist(playlist);
	                	audioService.startIndex = 0;
	                }
				}
				stopRefreshAnimation();
                return;
            } else if ("pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("pro.holy.bible.king.james.Audio177972.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI, by stopping the refresh animation.
                String statusText = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    	case ERROR_SAVING:
                            break;
                    	case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
        
    }

	// Brings the cache states of the playlist's tracks in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
		 * services through it on the worker thread.
		 */
		Audio177972 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Queued downloads resume only on Wi-Fi.
				boolean allowDownloadQueue = NetworkUtils.isWifiConnected();
				if (activity.audioService != null) {
					boolean audioPlaylistIsActivityPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioTrackItem;
					if (audioPlaylistIsActivityPlaylist) {
						audioTrackItem = activity.audioService.getCurrentItem();
					} else {
						audioTrackItem = AudioItem.empty();
					}
					int n = activity.playlist.size();
					int i;
					// The cancel check between items lets onStop end the loop early.
					for (i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean audioItemIsTrackItem = item.isSameAs(audioTrackItem);
						if (activity.audioCacheService.hasEntry(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A downloaded flag is dropped when the file is gone; a DOWNLOADED
							// state is confirmed or reset to NONE by the same test.
							if (cacheItem.downloaded) {
								if (!activity.isCachedFileAvailable(url)) {
									activity.audioCacheService.setItemDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (activity.isCachedFileAvailable(url)) {
									activity.audioCacheService.setItemDownloaded(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// A QUEUED entry restarts its download when Wi-Fi allows and the item
							// is cacheable and not live. A PLAYING or STREAMING entry that is not
							// the service's current track in this playlist is set to STOPPED.
							if (allowDownloadQueue && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLive()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								if (!audioPlaylistIsActivityPlaylist || !audioItemIsTrackItem) {
									activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's entry then takes STREAMING, PLAYING or PAUSED from
						// the service's state.
						if (audioPlaylistIsActivityPlaylist && audioItemIsTrackItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url, CacheState.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setItemStatus(url, CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the downloaded flags are reconciled.
					int n = activity.playlist.size();
					int i;
					for (i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (!activity.audioCacheService.hasEntry(url)) {
							continue;
						}
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						if (cacheItem.downloaded) {
							if (!activity.isCachedFileAvailable(url)) {
								activity.audioCacheService.setItemDownloaded(url, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheState.DOWNLOADED) {
							if (activity.isCachedFileAvailable(url)) {
								activity.audioCacheService.setItemDownloaded(url, true);
							} else {
								activity.audioCacheService.setItemStatus(url, CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.audioCacheService;
			}
			// The flag tells onPostExecute whether the list needs redrawing.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result2) {
			// A cancelled task skips the redraw.
			Boolean result = (Boolean) result2;
			if (isCancelled()) {
				return;
			}
			if (result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}

}
