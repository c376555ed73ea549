/*
 * Shows an audio playlist in a RecyclerView with a transport bar and drives an AudioService by
 * starting it with action intents, while playback state comes back as local broadcasts and a
 * once-a-second position poll. The playlist is either built at once from resource arrays or loaded
 * and expanded in the background by Audio177908_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each step. Once the cache service binds, CacheSyncTask reconciles
 * cache entries with files on disk and with the playing track. Shuffle and repeat modes persist in
 * shared preferences.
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
 * Several controls act on the service only when isPlayingQueue holds, that is, when the service
 * holds the same playlist this activity shows; otherwise they move the local selection or show the
 * idle state. The activity is also the click, item-click and context-menu listener handed to the
 * playlist adapter.
 */
public class Audio177908 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	// **** Static Variables ****

	private static boolean firstLaunch = true;

	/**
	 * Shared by every instance; shouldShowAds asks it whether ads are enabled for this activity.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

	// **** Member Variables ****

	protected RecyclerView recyclerView;
	/**
	 * Also used by savePlaylistState and refreshPlaylistView to store and restore the first fully
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. It is built in onCreate for non-expandable playlists,
	 * replaced when the playlist manager reports a load or expansion, and replaced by the
	 * service's own instance in onServiceConnected when both describe the same playlist. It may be
	 * null until one of those paths runs.
	 */
	private Playlist playlist;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Colours for active and inactive controls; these starting values stand until applyThemeColor,
	 * run at the end of onCreate, replaces them from the theme or from the toolbar colour.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState, restored
	 * by onPrepareDialog and reset to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the track info dialog content, filled by applyTrackInfo and saved across
	 * recreation so the dialog can be shown again with the same text; a null or empty value hides
	 * its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Gates for the context menu entries and for their handlers; with these values only the share
	 * entry is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the options menu.
	 */
	private boolean showShareAction = true;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it enables the refresh action, the save in onStop and the ad resume in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Track index to start once both the playlist and the service are available, taken from the
	 * AutoPlayTrack intent extra on first creation; -1 means none. onServiceConnected or
	 * refreshPlaylistView consumes it, whichever finds both ready first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Visibility the next blink tick will apply to the current-time label.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	/**
	 * Background colour last applied to the controls bar by applyColors.
	 */
	private int controlsColor;
	/**
	 * serviceBound is set only by the connection callback, while bindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while the first bind is still
	 * pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Track whose info the fetch dialog is loading; non-null means a fetch is in progress. It is
	 * saved so a recreated activity treats track info as still pending.
	 */
	AudioItem pendingItem;
	/**
	 * Uri of the last live stream whose info request reported a failure; isNewTrackHtml returns
	 * false for it, so the next request for that stream skips the network fetch and shows empty
	 * metadata. Kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Running info fetch task; cancelled when the fetch dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last text written to the track title by setTrackTitle; compared with the no-track string to
	 * decide whether a status or error message should be kept, and saved across recreation.
	 */
	private String statusText;
	/**
	 * refreshSpinning records a spin requested before the refresh menu item existed; needRefresh
	 * decides whether that item is kept in the menu at all. Both survive recreation.
	 */
	private boolean refreshSpinning;
	private boolean needRefresh;
	private boolean retaining;
	/**
	 * Bound to the looper of the thread that constructs the activity; showTrackInfo and the fetch
	 * error path post their dialog changes through it.
	 */
	private final Handler uiHandler = new Handler();
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True while the track info dialog is open or should reopen after recreation; both dialog
	 * exits clear it.
	 */
	boolean showingTrackInfo;
	private Toast toast = null;
	private CacheRequest cacheRequest;
	/**
	 * Background reconciliation started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask syncTask;
	int lastTrackIndex = -1;
	// Pending runtime permission request: ringtone request type and track index.
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private int displayRotation = -1;
	/**
	 * Actions SetRingtoneReceiver is registered for in onStart.
	 */
	private static final String ERROR_RINGTONE_SET_ACTION = "pro.holy.bible.king.james.SetRingtoneService.ERROR";
	private static final String RINGTONE_SET_ACTION = "pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET";

	/**
	 * Local broadcast actions handled by AudioServiceReceiver; onStart registers it for all five.
	 */
	private static final String BROADCAST_STATE_CHANGED = "pro.holy.bible.king.james.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "pro.holy.bible.king.james.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "pro.holy.bible.king.james.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "pro.holy.bible.king.james.broadcast.ERROR";

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

	/**
	 * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_FETCH = 3;

	// Ringtone types passed to SetRingtoneService.
	private static final int RINGTONE = 1;
	/**
	 * These differ from the request types 1, 2 and 3 used by the context menu and permission
	 * requests: setRingtoneWithPermission maps request type 3 to ALARM, which is 4.
	 */
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 4;

	// **** Service Connections and Receivers ****

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The service reference taken from the binder is checked for null before use. The UI is
		// synced first, then both sides settle on one playlist instance, and only then is a
		// pending auto-play consumed, so the play request goes to a service already holding this
		// playlist.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;
			refreshPlayerUi();

			// A paused track of this playlist resumes the blinking time label that onStop stopped.
			if (audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist or an empty one is given this activity's playlist;
				// one holding a different non-empty playlist keeps it, so isPlayingQueue stays
				// false and the controls show no track.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service playlist so that we have accurate accounting of played tracks.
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

				// The explicit track from the launch intent wins over a pending auto-play of the
				// first track; both flags are cleared once used so a later reconnect does not
				// replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			refreshModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private AudioService audioService;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
		}
	}

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Selects the shared cache file, merges this activity's own cache file into it, then starts
	 * reconciling entries in the background. onStart binds it when not already bound and onStop
	 * unbinds it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio177908_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio177908.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	// Toggles the current time view while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick flips the label, so two ticks make one full blink; stopTimeBlink forces it
		// visible again afterwards.
		@Override
		public final void run() {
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
	 * Every broadcast is ignored unless the service holds this activity's playlist, so state from
	 * another playlist never reaches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();

			if (!isPlayingQueue()) {
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateTag = i.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				i.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws on any other
				// name and on null.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateTag);

				switch (playbackState) {
					// Preparing is treated like playing for the buttons, stops the blink and
					// rewinds the position display to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					// Stopped clears the title only when it holds something other than the
					// no-track text; a null title or the no-track text is left as it is.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// Retain presence of status, if needed.
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					// Playing re-reads duration, position and title through refreshPlayerUi, which
					// also restarts the once-a-second position poll.
					case Playing:
						refreshPlayerUi();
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

				// Every state broadcast redraws all rows.
				RecyclerView.Adapter itemsAdapter = recyclerView.getAdapter();

				if (itemsAdapter != null) {
					itemsAdapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// Position updates are dropped while seekBar is null, as it is after onStop until
				// refreshPlayerUi looks it up again.
				if (seekBar != null) {
					int position = i.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = timeText(position);
					setCurrentTime(timeText);
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String trackTitle = i.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");

				// Empty text means nothing is loaded and shows the no-track string; non-empty text
				// is blanked only when the service is stopped and the title already holds another
				// message, matching the Stopped case above.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState playerState = audioService.getState();

					if (playerState == AudioService.PlaybackState.Stopped) {
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							trackTitle = "";
						}
					}
				}

				setTrackTitle(trackTitle);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
			}
			else if (BROADCAST_ERROR.equals(action)) {
				String errorMessage = i.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");

				// A broadcast without a message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Self-rescheduling poll: each run copies the service position into the seek bar and time
	 * label, then posts itself again one second later through the seek bar, but only while the
	 * service is playing. It ends on its own when playback stops, when audioService is null or
	 * when onStop has nulled seekBar. refreshPlayerUi starts it.
	 */
	private final Runnable progressRunnable = new Runnable() {
		private int CYCLE_INTERVAL_MILLISECS = 1000;

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();

				// A position of -1 means the service has none; the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					String timeText = timeText(position);
					setCurrentTime(timeText);
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, CYCLE_INTERVAL_MILLISECS);
				}
			}
		}
	};

	// **** Our Methods ****

	private SharedPreferences getPrefs() {
		// Mode preferences live in a fixed named file, separate from the activity-private
		// preferences used by savePlaylistState.
		return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Builds the text shared for a track. Non-empty artist, album and year are joined with commas
	 * in brackets after the title, so title T with artist A and album B gives T (A, B). A
	 * shareable item gets a space and its uri appended. With no title the uri alone is used, and a
	 * null item gives empty text; the result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details = details + artist;

						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					title = details + ")";
				}

				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog without a button goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service holds
	 * this playlist. Both buttons are looked up lazily and cached in fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingQueue = playing && isPlayingQueue();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingQueue) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingQueue) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and only tints it with the active colour; SEQUENTIAL and any
	 * other mode reset the icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's, reshuffling when turning shuffle on,
	 * then updates the button, persists the mode and shows the message. A null or empty message,
	 * as passed from the options menu, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service copy is reshuffled only when there is no activity playlist or
			// hasSameOrder returns false for the two; when onServiceConnected made both one
			// instance, the shuffle above has already reordered it.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon tinted inactive, ONE_TRACK switches to the repeat-one icon
	 * and ALL_TRACKS shows the plain icon; both repeating modes end tinted with the active colour
	 * by the call after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			int color;

			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike setShuffleMode, the service gets the mode through its own setter rather than through
	 * its playlist; the activity playlist, indicator, preference and optional toast follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both modes are read back from preferences, so the indicators show the persisted state rather
	 * than a playlist's own fields.
	 */
	private void refreshModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * -1 means no explicit toolbar colour: the active colour is then the primary text colour of
	 * the toolbar theme, or left as it was when there is no toolbar theme. The inactive colour is
	 * the theme's secondary text colour derived from the active one, or equal to it without a
	 * toolbar theme. Transport buttons, title and times get the active colour, while the shuffle
	 * and repeat indicators start inactive until their update methods tint them.
	 */
	private void applyThemeColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = toolbarColor;
			}
		} else {
			activeColor = toolbarColor;
		}

		int styleResource = activeColor;
		inactiveColor = styleResource;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), styleResource);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected final void applyColors(int primary, int toolbar) {
		// -1 for primary leaves the controls bar background unchanged; the toolbar value goes on
		// to applyThemeColor, where -1 means derive it from the theme.
		if (primary != -1) {
			controlsColor = primary;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColor(toolbar);
	}

	/**
	 * Order matters here: the controls stub is inflated before any button lookup, saved state is
	 * restored before deciding how old a loaded playlist may be, and theme colours are applied
	 * last, once every control exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio177908_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			// With NO_ID as inflated id, the inflated root keeps the id from its own layout
			// instead of taking one from the stub.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsView = viewStub.inflate();

			if (controlsView == null) {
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;

		// A saved bundle means recreation: dialog state, status text and refresh flags come back
		// from it, and a saved pendingItem marks track info as still pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				trackInfoPending = true;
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

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		// The auto-play track is read only on first creation, so recreating the activity, for
		// example on rotation, does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the playlist manager is already loading, no second load is started; a fresh
		// activity only works out whether the refresh action is needed, and a running expansion
		// restarts the refresh spin.
		if (Audio177908_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio177908_track_types, R.array.Audio177908_track_files);
			}

			if (Audio177908_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio177908_track_types, R.array.Audio177908_track_files);

			// Expandable playlists are loaded by the playlist manager service and arrive later
			// through PlaylistManagerReceiver; others are built here at once from the resource
			// arrays and shown.
			if (playlistExpandable) {
				needRefresh = true;
				// Reload immediately while track info is pending, otherwise accept a playlist up to a day old.
				long maxAgeMilliSecs = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

				Intent serviceIntent = new Intent("pro.holy.bible.king.james.Audio177908.PlaylistManager.action.LOAD", null, this, Audio177908_PlaylistManager.class);
				serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177908_playlist.json");
				serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
				startService(serviceIntent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio177908/playlist_513723_552196_177908";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio177908_track_files, R.array.Audio177908_track_titles, R.array.Audio177908_track_descriptions, R.array.Audio177908_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Modes come from the saved preferences, so a rebuilt playlist keeps the user's
				// choices.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		// Track the current display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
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
		return getString(R.string.Audio177908_activity_title);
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

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the previous
	 * one; null or empty text shows nothing.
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
	 * Prepares a new playlist before it replaces the service's one. The callers assign it to the
	 * playlist field first, so the matches check compares the service against this same new
	 * playlist. When the service holds the same playlist, the current track is carried over: the
	 * service's index is kept if the new list has the service's current item there, otherwise it
	 * is searched with indexOf and then indexOfUri. A current item at index 3 that now sits at 5
	 * moves the selection to 5.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.prepare();

			if (!servicePlaylist.matches(playlist)) {
				// A service holding a different playlist is left alone and keeps its own.
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				// Carry the service's current track over to the new playlist.
				int newIndex = servicePlaylist.getCurrentIndex();

				if (newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						newIndex = newPlaylist.indexOf(currentItem);

						if (newIndex == -1) {
							newIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						newIndex = -1;
					}
				}

				// An index still -1 or out of range leaves the new playlist's own current index in
				// place.
				if (newPlaylist.isValidIndex(newIndex)) {
					newPlaylist.setCurrentIndex(newIndex);
				}
			}

			// The service's player state is copied even when no track had to be moved.
			newPlaylist.playerState = audioService.getState();
		}

		// Also reached when the service had no playlist, which then simply receives the new one.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index in the activity-private preferences; refreshPlaylistView
	 * scrolls back to the stored row.
	 */
	private void savePlaylistState() {
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Each step is guarded so repeated onStart calls bind and register only once; onStop reverses
	 * them and clears the fields these guards test.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Bind to the cache service; the cache sync task starts once it is bound
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
			filter.addAction(ERROR_RINGTONE_SET_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("pro.holy.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("pro.holy.bible.king.james.Audio177908.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Saves scroll position and player state whenever the activity leaves the front.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retaining = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Ads are resumed on return only for expandable playlists.
		if (playlistExpandable) {
			AdManager.resume();
		}
	}

	/**
	 * Releases everything onStart acquired. An expandable playlist is saved unless the playlist
	 * manager is already saving. Nulling seekBar ends the progress poll at its next run, and
	 * nulling trackTitleView makes refreshPlayerUi take the title from the service again on
	 * return.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Unbind the cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (playlistExpandable && !Audio177908_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// Clearing bindRequested along with serviceBound lets the next onStart bind again.
			bindRequested = false;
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

		trackTitleView = null;
		seekBar = null;

		stopTimeBlink();
		stopRefreshSpin();
	}

	@Override
	protected void onDestroy() {
		// audioService keeps its reference between onStop and destruction and is dropped only
		// here, after any running info fetch is cancelled.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the dialog, status and refresh state that onCreate reads back under the same keys. The
	 * dialog scroll offset is read from the live view only while the dialog is showing; otherwise
	 * no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View infoLayout = trackInfoView.findViewById(R.id.scrollview);

			if (infoLayout != null) {
				trackInfoScrollY = infoLayout.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Managed dialogs: this builds each dialog once per id until removeDialog discards it, while
	 * onPrepareDialog runs before every showing and does the filling and fetching.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType) {
		switch (dialogType) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState look up its
				// children later.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				return builder
						.setTitle(R.string.track_info_dialog_title)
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
			case DIALOG_TRACK_INFO_FETCH:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so the next request builds a
				// fresh one and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_FETCH);
						}
					}
				});

				return progressDialog;
			default:
				return super.onCreateDialog(dialogType);
		}
	}

	/**
	 * For the info dialog it copies the stored strings into their sections; for the fetch dialog
	 * it starts the task whose result later reaches showTrackInfo or the track info listener.
	 */
	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog) {
		super.onPrepareDialog(dialogType, dialog);

		if (dialogType == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing title shows a placeholder; each section below is instead hidden
					// entirely when its text is empty, heading, line and text together.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View dialogLayout = null;
				View infoLayout = null;

				infoLayout = trackInfoView.findViewById(R.id.artist_heading);
				dialogLayout = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (infoLayout != null) {
						infoLayout.setVisibility(View.VISIBLE);
					}

					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoLayout != null) {
						infoLayout.setVisibility(View.GONE);
					}

					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				infoLayout = trackInfoView.findViewById(R.id.album_heading);
				dialogLayout = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (infoLayout != null) {
						infoLayout.setVisibility(View.VISIBLE);
					}

					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoLayout != null) {
						infoLayout.setVisibility(View.GONE);
					}

					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				infoLayout = trackInfoView.findViewById(R.id.year_heading);
				dialogLayout = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (infoLayout != null) {
						infoLayout.setVisibility(View.VISIBLE);
					}

					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoLayout != null) {
						infoLayout.setVisibility(View.GONE);
					}

					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				infoLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
				dialogLayout = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (infoLayout != null) {
						infoLayout.setVisibility(View.VISIBLE);
					}

					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoLayout != null) {
						infoLayout.setVisibility(View.GONE);
					}

					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				infoLayout = trackInfoView.findViewById(R.id.description_heading);
				dialogLayout = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (infoLayout != null) {
						infoLayout.setVisibility(View.VISIBLE);
					}

					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog content has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (infoLayout != null) {
						infoLayout.setVisibility(View.GONE);
					}

					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogType == DIALOG_TRACK_INFO_FETCH) {
			final AudioItem item = pendingItem;

			if (item != null) {
				// Live streams fetch stream metadata unless this uri already failed, in which case
				// the dialog opens at once with empty metadata and so without the stream section.
				if (item.type.isLive()) {
					if (isNewTrackHtml(item.uri)) {
						pendingItem = item;

						StreamInfoTask.ResultListener streamCallback = new StreamInfoTask.ResultListener() {
							@Override
							public void onProgress(String url, int httpCode) {
								// A negative code other than the task's ERROR_HTTP marks this
								// stream as failing, so later requests for it skip the network
								// fetch.
								if (httpCode < 0 && httpCode != 404 && httpCode != StreamInfoTask.ERROR_HTTP) {
									lastBadHtml = item.uri;
								}
							}

							@Override
							public void onResult(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};

						StreamInfoTask task = new StreamInfoTask(streamCallback);
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				pendingItem = item;

				TrackInfoListener assetCallback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackMetadata metadata) {
						pendingItem = null;
						new Audio177908TrackInfoListener(Audio177908.this, item).onTrackInfo(metadata);
					}
				};

				// Asset tracks are opened from the app's assets, prefixed with the playlist folder
				// when one is set: folder audio and uri a.mp3 give audio/a.mp3. Other tracks are
				// read by uri.
				if (item.isAsset()) {
					TrackInfoTask task = new TrackInfoTask(assetCallback);
					infoTask = task;

					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;

						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_FETCH);
									showToast(getString(R.string.error_could_not_get_selected_item));
								}
							});
						}
						return;
					}
				}

				TrackInfoTask task = new TrackInfoTask(assetCallback);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no item to fetch, the dialog is closed the same deferred way and the failure is
			// logged.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_FETCH);
					}
				});
			}

			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * The refresh action is kept only while needRefresh is set; a spin requested before the menu
	 * existed, recorded in refreshSpinning, starts as soon as the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				startRefreshSpin();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Each entry carries the track index as its item id and its action as the group id: 6 info, 1
	 * ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes both. An
	 * invalid index adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; hasTelephony treats a missing
			// TelephonyManager as present.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getString(R.string.Audio177908_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio177908");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only while it holds this playlist; otherwise
			// they only move the local selection and redraw the list, without starting playback.
			if (isPlayingQueue()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter itemsAdapter = recyclerView.getAdapter();
				if (itemsAdapter != null) {
					itemsAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingQueue()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter itemsAdapter = recyclerView.getAdapter();
				if (itemsAdapter != null) {
					itemsAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			switch (getRepeatMode()) {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Entries that set handled are consumed here; the shuffle entries leave it false, so after
		// switching the mode the item still goes to the superclass.
		boolean handled = false;
		int menuId = menuItem.getItemId();

		if (menuId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (menuId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (menuId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (menuId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (menuId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else {
			if (menuId == R.id.goto_current_track) {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else if (menuId == R.id.stop) {
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio177908.this, audioService.getClass());
					startService(intent);
				}
			} else if (menuId == R.id.refresh) {
				handled = true;
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getString(R.string.Audio177908_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio177908");
				Analytics.logEvent("Audio", "Refresh", null);
			} else if (menuId == R.id.share) {
				handled = true;
				String trackText = "";

				// Sharing prefers what the service is playing: its now-playing text, unless empty
				// or the no-track text, plus the item's uri when shareable. Without a loaded track
				// it falls back to the selected track of this playlist.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (trackText.length() > 0) {
							trackText = trackText + " ";
						}

						trackText = trackText + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackText = describeTrack(playlist.getCurrentItem());
				}

				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(shareIntent);
			}
		}

		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * The item id is the track index and the group id the action, as laid out in
	 * onCreateItemContextMenu; an id of -1 is not a track entry and goes to the superclass.
	 * Branches that return are finished; those that break out of the switch, a started download
	 * with auto-play or a played track, reach the play event logged at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null) {
					item.type.isLive();
					pendingItem = item;
					showDialog(DIALOG_TRACK_INFO_FETCH);
				}
			}

			return true;
		}

		switch (groupId) {
			case 1:
				// Ringtone-type actions need write access to system settings first; without it the
				// request type and track are parked and the settings screen is offered, resuming
				// in onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				return true;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {
							String trackText = describeTrack(item);
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null && item.isCacheable() && !item.type.isLive()) {
						// The play action is built first; if it cannot be built no download is
						// started and an error toast is shown.
						PendingIntent playAction = createPlayAction(item, trackIndex, playlist);

						if (playAction == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if (cacheService != null) {
							cacheService.download(item.uri, false, true, playAction);
						} else {
							// Construct intent directly, call before service is running.
							Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
							serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", playAction);
							startService(serviceIntent);
						}
						break;
					}
				}
				return true;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null && item.isCacheable() && !item.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.uri);
							return true;
						}

						// Construct intent directly, call before service is running.
						Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
						startService(serviceIntent);
						return true;
					}
				}
				return true;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(trackIndex);
				break;
			case 16:
				// Pause and stop act only on the track the service is currently playing from this
				// playlist; for any other track they do nothing and still report the item as
				// handled.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			// Restart rewinds the current track of this playlist to 0 and clears its stored
			// progress; for another track only the stored progress is cleared, and only when the
			// cache service is bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean reset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}

						reset = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter itemsAdapter = recyclerView.getAdapter();
						if (itemsAdapter != null) {
							itemsAdapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteFile(item.uri);
							return true;
						}

						// Construct intent directly, call before service is running.
						Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", item.uri);
						startService(serviceIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}

		getAnalyticsEvent();
		getString(R.string.Audio177908_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177908");
		return true;
	}

	/**
	 * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
	 * menu opens; a repeat mode other than the two repeating ones checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);
				}

				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);

		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatItem = subMenu.findItem(repeatItemId);

				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		String eventName = getAnalyticsEvent();
		String titleText = getString(R.string.Audio177908_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177908");
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Selects the track locally, then, when the adapter has an item at that index and the service
	 * is known, gives the service this playlist and starts it at the index. Nulling trackTitleView
	 * makes the next refreshPlayerUi read the title from the service. An unbound service is bound
	 * with the same intent; a bound one refreshes the controls at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter itemsAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (itemsAdapter != null) {
			item = itemsAdapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Completion path for info fetches: it clears the fetch state at once and does the dialog work
	 * through uiHandler, so it can be called from a task callback. The fetch dialog is removed
	 * before the info dialog opens, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_FETCH);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.logEvent("Audio", "Show Track Info", isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * True for any non-null uri except the one that last failed; while lastBadHtml is null every
	 * non-null uri counts as new.
	 */
	private boolean isNewTrackHtml(String string) {
		return string != null && ((!string.equals(lastBadHtml)));
	}

	/**
	 * True only when the cache service is bound and the file at the path it gives for this name
	 * exists; a null or empty name is never cached.
	 */
	private boolean isCachedOnDisk(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Fills the dialog strings from an item and stream metadata. Metadata is used only when it is
	 * not the shared empty instance, compared by reference: the song title follows the item title
	 * after a blank line, and five status lines are built, with online shown for any status other
	 * than 0. Artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void applyTrackInfo(final AudioItem item, StreamMetadata metadata) {
		String shoutcastInfo;

		if (metadata != null && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaylistState. A pending auto-play runs only when the service is stopped,
	 * or paused on a different playlist, so a paused track of this same playlist is not replaced;
	 * the pending request is cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177908);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		int listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", listIndex);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && (!isSamePlaylist)))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && (!isSamePlaylist)))) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The preference wins; the playlist and then the service are consulted only when no
	 * preferences object is available, and OFF is the last default. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}

		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}

			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode;

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * The playlist is handed over through a static slot on the manager, so it is set before the
	 * save intent is started.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("pro.holy.bible.king.james.Audio177908.PlaylistManager.action.SAVE", null, this, Audio177908_PlaylistManager.class);
		serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177908_playlist.json");
		Audio177908_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Seeds the manager with a playlist carrying only the key and the current modes, then passes
	 * the resource array ids for it to fill, with SAVE_AFTER_EXPANDING set. The refresh spin runs
	 * until PLAYLIST_EXPANDED or an expanding error stops it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("pro.holy.bible.king.james.Audio177908.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177908_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio177908/playlist_513723_552196_177908";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio177908_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177908_track_files);
		serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177908_track_titles);
		serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177908_track_descriptions);
		serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177908_track_types);
		serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177908_playlist.json");
		serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshSpin();
	}

	/**
	 * If the menu has not been built, the request is remembered in refreshSpinning and
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshSpin() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			// Menu not ready yet; start once the refresh action exists.
			refreshSpinning = true;
		}
	}

	/**
	 * Always clears the pending request, even when no menu item exists.
	 */
	private void stopRefreshSpin() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Looks the seek bar up again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Formats a millisecond count for the time labels.
	 */
	private static String timeText(int milliSeconds) {
		return TimeFormat.format(milliSeconds);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing while the time label has never been looked up; otherwise it forces the label
	 * visible, since the blink may have stopped on its hidden phase.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when both the service and this playlist exist and isSamePlaylist reports the
	 * service holds the same playlist.
	 */
	private boolean isPlayingQueue() {
		return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A missing TelephonyManager counts as telephony; a phone type of NONE does not.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the no-track comparisons
	 * elsewhere still see the latest text.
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
	 * Rebuilds the transport bar from the service. When the service is missing or holds another
	 * playlist, everything resets to the no-track idle state. Otherwise the duration sets the seek
	 * bar range, position and total time fill the labels, and the one-second poll starts if the
	 * service is playing.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingQueue()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				String noTrackText = getString(R.string.no_track);
				setTrackTitle(noTrackText);
				stopTimeBlink();
				RecyclerView.Adapter itemsAdapter = recyclerView.getAdapter();
				if (itemsAdapter != null) {
					itemsAdapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (!audioService.hasTrack()) {
				seekBar.setProgress(0);
			} else {
				int max = audioService.getDuration();
				seekBar.setMax(max);

				// The title is taken from the service only when no title view is cached or the
				// title is null or the no-track text, so a status or error message on screen is
				// not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					String timeText = timeText(position);
					setCurrentTime(timeText);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				position = audioService.getDuration();

				if (position != -1) {
					String timeText = timeText(position);
					setTotalTime(timeText);
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}

			// A fresh listener is set on each refresh; only user drags seek, and only while the
			// service holds this playlist, though the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingQueue()) {
							audioService.seekTo(progress);
						}
						String timeText = timeText(progress);
						setCurrentTime(timeText);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Parks the request type and track, then asks the user; yes opens the system screen for
	 * modifying settings with REQUEST_MODIFY_SYSTEM_SETTINGS, while no or cancel drops the parked
	 * request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;
		String text = getString(R.string.write_settings_permission_request);

		showConfirmDialog(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
						startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

		// On return from the settings screen the parked request continues only if access is now
		// granted and both parked values are set; otherwise they are cleared.
		switch (requestCode) {
			case REQUEST_MODIFY_SYSTEM_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second gate after settings access: storage write permission. Without it the rationale dialog
	 * or the system prompt is shown, using the request type 1 to 3 as request code so
	 * onRequestPermissionsResult knows which sound to set. With it the request runs at once and
	 * the parked values are cleared.
	 */
	private void setRingtoneWithPermission(final int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;
		int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (rc != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String text = getString(R.string.file_save_permission_request);
				showConfirmDialog(text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio177908.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Invoke directly.
			switch (ringtoneType) {
				case 1:
					setRingtone(trackIndex, RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, ALARM);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and,
	 * for phone ringtones, telephony, showing a toast for the first failed check; then hands item,
	 * folder and type to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Takes the service type, not the request type: 4 names the alarm sound, and any value other
	 * than 1, 2 or 4 throws.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int nameId;

		if (ringtoneType != ALARM) {
			switch (ringtoneType) {
				case RINGTONE:
					nameId = R.string.ringtone;
					break;
				case NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Request codes 1 to 3 are the ringtone request types; the parked values are cleared after
		// every code, including codes passed on to the superclass.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private boolean canWriteSettings() {
		// Below API level M write access needs no runtime grant and is always reported as given.
		boolean writeAccessGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return writeAccessGranted;
	}

	/**
	 * Builds a PendingIntent that plays this track from this playlist in AudioService, carrying
	 * the playlist id, manager prefix, optional title and a nested PendingIntent for loading the
	 * saved playlist. Each PendingIntent gets its own code from RequestCodes.next, because
	 * PendingIntents differing only in extras would otherwise resolve to the same one, whose
	 * extras flag 0 does not update.
	 */
	private PendingIntent createPlayAction(AudioItem item, int trackIndex, Playlist playlist) {
		int uniqueIndex = RequestCodes.next();
		PendingIntent playAction = null;
		Intent intent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);

		intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

		if (playlist != null) {
			intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177908_PlaylistManager.getPrefix());

		String title = item.title;

		if (title != null && (!(title.isEmpty()))) {
			intent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
		}

		// Include the load action so the playlist can be restored before playback.
		Intent loadIntent = Audio177908_PlaylistManager.createLoadIntent(this, "Audio177908_playlist.json");
		intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
		playAction = PendingIntent.getService(this, uniqueIndex, intent, 0);
		return playAction;
	}

	/**
	 * Walks the playlist on a background thread, reading the activity's fields through activity,
	 * and returns whether any cache entry changed; onPostExecute then redraws the list. Each loop
	 * checks isCancelled, since onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio177908 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			boolean changed = false;

			if (activityPlaylist != null && activity.cacheService != null) {
				boolean wifiConnected = NetworkUtils.isWifiConnected();

				// With the service known, cache states are also matched against playback: wifi
				// starts queued downloads, PLAYING or STREAMING marks on tracks not current in
				// this playlist become STOPPED, and the current track is marked STREAMING, PLAYING
				// or PAUSED.
				if (activity.audioService != null) {
					boolean isPlayingQueue = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();

					for (int count = 0; count < listSize && !isCancelled(); count++) {
						AudioItem audioItem = activity.playlist.getItem(count);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isSameTrack = audioItem.isSameAs(currentItem);

							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A pinned item counts as downloaded only while its file is on
								// disk. An unpinned DOWNLOADED item is confirmed again or
								// reset to NONE under the same test.
								if (cacheItem.downloaded) {
									if (!activity.isCachedOnDisk(uri)) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedOnDisk(uri)) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads start only on wifi and only for cacheable,
								// non-live items.
								if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingQueue || !isSameTrack)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (isPlayingQueue && isSameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int listSize = activity.playlist.size();

					for (int count = 0; count < listSize && !isCancelled(); count++) {
						AudioItem audioItem = activity.playlist.getItem(count);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {
									if (activity.isCachedOnDisk(uri)) {
										continue;
									}

									activity.cacheService.setItemDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (activity.isCachedOnDisk(uri)) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean result = (Boolean) obj;
			// The rows are redrawn only when some entry changed and the task was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter itemsAdapter = activity.recyclerView.getAdapter();

				if (itemsAdapter != null) {
					itemsAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and ringtone-error actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!RINGTONE_SET_ACTION.equals(action)) {
				ERROR_RINGTONE_SET_ACTION.equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces this one,
	 * takes the persisted modes, inherits the service's current track through syncPlaylist and is
	 * shown; a failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("pro.holy.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the service only if it has none or is playing the same one.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// updateService is computed before playlist is reassigned, so it compares the
				// service's playlist with the previous one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio177908_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copy player state into new playlist
					syncPlaylist(playlist);
					refreshPlaylistView();
					refreshModeIndicators();
					// Saving right after a load stores the playlist with the modes just applied.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// After a load the controls and the paused blink are refreshed too, since the
					// service may now hold the new instance.
					refreshPlayerUi();

					if (audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("pro.holy.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We were unable to load a playlist, so expand it.
				expandPlaylist();
			} else if ("pro.holy.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio177908_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshPlaylistView();
					refreshModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spin stops whether or not an expanded playlist was returned.
				stopRefreshSpin();
			} else if ("pro.holy.bible.king.james.Audio177908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("pro.holy.bible.king.james.Audio177908.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");

				// see what error happened.
				if (statusText != null) {
					// The status extra must name a PlaylistStatus constant; only an expanding
					// error needs action here, stopping the refresh spin.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
