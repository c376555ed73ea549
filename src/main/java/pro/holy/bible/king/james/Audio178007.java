/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls. Playback is delegated to a bound AudioService and file caching to a
 * bound AudioCacheService. onStart binds both services and registers local broadcast receivers,
 * and onStop undoes both. The connection callbacks reconcile the activity's Playlist with the one
 * the service holds. The playlist is either built directly from resource arrays or loaded and
 * expanded by Audio178007_PlaylistManager, whose results come back as broadcasts. Shuffle and
 * repeat modes are kept in shared preferences, and a context menu per track offers track info,
 * ringtone setting behind permission steps, sharing and cache actions.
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

public class Audio178007 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
	 * whether ads are enabled for the "none" key.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
	
	/**
	 * Background colour of the controls bar, taken from applyColors when a real colour (not -1) is
	 * supplied.
	 */
	private int controlsColor;
	
	@Override protected final boolean shouldShowAds() { return adHelper.isEnabled(this, "none"); }
	@Override protected final String getActivityType() { return "Audio"; }
	@Override protected final String getActivityTitle() { return getString(R.string.Audio178007_activity_title); }
	@Override protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	@Override public final void loadAds() {
		super.loadAds();
		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}
	/**
	 * A value of -1 means no colour was supplied. A missing background leaves the controls bar as
	 * laid out, and a foreground of -1 makes applyThemeColors derive the accent from the toolbar
	 * theme instead.
	 */
	@Override protected final void applyColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsColor);
		}
		applyThemeColors(foregroundColor);
	}
	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * True between the cache connection callback and onStop's unbind; onStart checks it so the
	 * cache service is not bound a second time.
	 */
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	/**
	 * Last text put into the title view, recorded even when the view is missing. refreshPlaybackUi
	 * and the receivers compare it with the no_track string to decide whether a title may be
	 * overwritten, and it survives recreation through the instance state.
	 */
	private String statusText;
	private CacheRequest cacheConnectionListener;
	/**
	 * Read from the saved state and written back on save; isNewBadHtml treats a uri equal to this
	 * value as not new, which steers live-stream info away from a network fetch.
	 */
	volatile String lastBadHtml;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * The trackInfo* fields hold the content of track info dialog 2 between the fetch and
	 * onPrepareDialog, and are saved with the instance state so the dialog can be refilled after
	 * recreation.
	 */
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	/**
	 * Stays -1 in the code shown; it is passed to DisplayNames.getName to build fallback share
	 * text when no track description is available.
	 */
	int lastTrackIndex = -1;
	/**
	 * True when the track resources need expanding by the playlist manager; it decides whether
	 * onStop saves the playlist, whether onRestart resumes ads and how onCreate obtains the list.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Autoplay requests waiting for both the playlist and the service. autoPlayTrack (from the
	 * launching intent's AutoPlayTrack extra) wins over pendingAutoPlay; whichever of
	 * onServiceConnected and updateTrackList runs with both available consumes them and resets
	 * them.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
	/**
	 * Set when the framework asks to retain a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu starts it once the item is created.
	 */
	private boolean refreshActionReady;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A ContextMenuItem group (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) and a track index
	 * waiting on a permission answer; -1 in either means nothing is pending. The group value
	 * doubles as the permission request code.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Starting tints, replaced by applyThemeColors during onCreate and by applyColors.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * bindRequested is set as soon as bindService is called, so a second onStart before the
	 * connection callback does not bind again; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * Gate the matching entries in the item context menu and their handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareItem = true;
	/**
	 * Visibility the blinker applies on its next tick; flipped after each tick.
	 */
	private boolean nowPlayingBlink = false;
	private final Handler handler = new Handler();
	/**
	 * Default display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Receives the AudioService through its ServiceBinder, refreshes the controls and decides
	 * whose playlist wins: the service's copy when it already plays the same list, otherwise the
	 * activity's list is handed over. Only then does a queued autoplay run, because playTrackAt
	 * needs the service.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused service on this playlist makes the current-time label blink, the same cue
			// the state receiver gives on a Paused broadcast.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciliation needs both sides; with no local playlist yet, PlaylistManagerReceiver
			// and updateTrackList do the hand-over later.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// the service already plays this playlist, so take its copy with the playback position
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Hand-overs in this class reset the service's startIndex to 0 and, here,
						// turn its autoplay off, so binding by itself does not restart a track.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// service has an empty (or no) playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Cleared after use so updateTrackList, which checks the same fields, does not
				// play the track a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIcons();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still points at the old service until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, switches the cache service to the shared cache file, merges this screen's own
	 * cache file into it, then runs CacheSyncTask so cache entries match the files on disk.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio178007_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reaches the playlist and both services only through this field, so it has
			// to be set before execute.
			cacheSyncTask.activity = Audio178007.this;
			cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionListener = null;
		}
	};
	
	/**
	 * Each tick shows or hides the current-time label, giving a blinking paused cue;
	 * showNowPlayingText stops it and leaves the label visible.
	 */
	private BlinkTimer nowPlayingBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (nowPlayingBlink) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				nowPlayingBlink = !nowPlayingBlink;
			}
		}
	});
	
	/**
	 * Polls the service position once a second while it is playing. Each run reschedules itself on
	 * the seek bar only when isPlaying is true, so polling ends by itself on pause or stop and
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
	/**
	 * Records the text in statusText before touching the view, so the saved state keeps the title
	 * even when the view is not found; the view is looked up lazily because onStop and playTrackAt
	 * drop the cached reference.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Stopping the blinker can leave the label hidden mid-blink, so it is forced visible
	 * afterwards.
	 */
	private void showNowPlayingText() {
		if (nowPlayingBlinker != null && timeCurrentView != null) {
			nowPlayingBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (nowPlayingBlinker != null) {
			nowPlayingBlinker.start();
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * One Toast is created and reused, so a new message replaces the one on screen instead of
	 * queueing behind it; null or empty messages show nothing.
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
	 * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any other
	 * value restore the shuffle drawable in the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode value) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (value) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's list and to the service's list, persists it, updates the
	 * icon and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String message) {
		if (playlist != null) {
			playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service list is shuffled separately only when hasSameOrder says it does not already
		// match the freshly shuffled local list, so a list the two sides share is not shuffled
		// twice.
		Playlist serviceList = null;
		if (audioService != null) serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			serviceList.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				boolean same;
				if (playlist == null) same = false; else same = serviceList.hasSameOrder(playlist);
				if (!same) serviceList.shuffle();
			}
		}
		updateShuffleIcon(value);
		// Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with valueOf.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", value.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode value) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (value) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Same sequence as setShuffleMode for repeat: service, local list, icon, preference
	 * REPEAT_MODE, then an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		updateRepeatIcon(value);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", value.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Icons follow the stored preferences rather than the playlist fields, matching what the menu
	 * and toggles read.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Redraws the seek bar, times, title and play/pause buttons from the service. It is fully
	 * enabled only when isPlaylistPlaying, meaning the service holds this same playlist; otherwise
	 * everything is reset to the no_track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The service's now-playing text replaces the title only when no title is set
					// yet or it still shows no_track, so a title set by a broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormat.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					// Restarts the once-a-second polling in progressRunnable.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Re-installed on each refresh. Only user drags count, and they seek the service
				// only while it plays this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar p1) { }
					@Override
					public final void onStopTrackingTouch(SeekBar p1) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			} else {
				// Rows are refreshed at the end of this branch so they stop showing a playing
				// state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showNowPlayingText();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * With -1 the accent is the primary text colour of the toolbar theme, otherwise the given
	 * colour. The inactive tint is the theme's secondary text colour derived from the accent, or
	 * the accent itself when no toolbar theme is set. The shuffle and repeat icons start in the
	 * inactive tint until updateModeIcons repaints them.
	 */
	private void applyThemeColors(int match) {
		if (match == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			accentColor = match;
		}
		inactiveColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setTextColor(accentColor);
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setTextColor(accentColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) timeTotalView.setTextColor(accentColor);
	}
	
	/**
	 * A playing flag is ignored unless the service holds this playlist, and exactly one of play
	 * and pause is left visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}
	
	/**
	 * Yes and No share one listener, which tells them apart by the button constant; back-cancel
	 * goes to the separate cancel listener.
	 */
	private final void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, listener)
			.setNegativeButton(android.R.string.no, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Builds share text for a track and wraps it in the listening_to string. For example a title
	 * "Track", artist "A", no album and year "1999" gives "Track (A, 1999)". A shareable item gets
	 * a space and its uri appended, and an item with no title falls back to its uri alone.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty, and the parts are comma-separated in that order.
				if (haveArtist || haveAlbum || haveYear) {
					title = title + " (";
					if (haveArtist) {
						title = title + artist;
						if (haveAlbum) {
							title = title + ", " + album;
						}
						if (haveYear) {
							title = title + ", " + year;
						}
					} else {
						if (haveAlbum) {
							title = title + album;
							if (haveYear) {
								title = title + ", " + year;
							}
						} else {
							if (haveYear) {
								title = title + year;
							}
						}
					}
					title = title + ")";
				}
				text = title;
				if (item.isShareable()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					text = title + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Result path for live-stream info. It clears the task and item first so a later save or
	 * cancel does not treat the fetch as running, then posts to the handler so the progress dialog
	 * 3 is swapped for info dialog 2 on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						String trackTitle;
						String shoutcast;
						// StreamMetadata.empty() is compared by identity, so only the shared empty
						// instance counts as no metadata.
						if (meta != null && meta != StreamMetadata.empty()) {
							// The song title goes after a blank line under the item title, and the
							// stream status, listener counts and bitrate each become one line of
							// the shoutcast section.
							String delim = System.getProperty("line.separator");
							if (meta.getSongTitle().length() > 0) {
								trackTitle = item.title + delim + delim + meta.getSongTitle();
							} else {
								trackTitle = item.title;
							}
							shoutcast = "";
							shoutcast = shoutcast + getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
							shoutcast = shoutcast + delim + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
							shoutcast = shoutcast + delim + getString(R.string.metadata_peak_listeners, meta.peakListeners);
							shoutcast = shoutcast + delim + getString(R.string.metadata_max_listeners, meta.maxListeners);
							shoutcast = shoutcast + delim + getString(R.string.metadata_bitrate, meta.bitrate);
						} else {
							trackTitle = item.title;
							shoutcast = "";
						}
						trackInfoTitle = trackTitle;
						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						
						// The analytics label depends on whether the uri differs from lastBadHtml.
						boolean validHtml = isNewBadHtml(item.uri);
						Analytics.logEvent("Audio", "Show Track Info", validHtml ? "Valid 7.html" : "Invalid 7.html");
					}
				});
	}
	
	/**
	 * The check most of the screen relies on: the service exists and its current playlist is the
	 * same playlist as this activity's, by Playlist.isSamePlaylist.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Checks the cache service's file path on disk; false when the cache service is not bound or
	 * the name is null or empty. CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	// hands the given playlist to the service, keeping the service's current track selected in it
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no playlist, the new list is handed over as is. When its list
		// matches the activity's current one, only the player state is copied before the
		// hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service list that differs from both the activity's list and the new one is
				// left untouched, so an unrelated playlist in the service is not replaced.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's current index when the new list has the same item there;
					// otherwise searches the new list by item, then by uri. If the service's track
					// moved from 4 to 5 because a track was inserted, indexOf returns 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so rows show the right status
				// after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Reads the player type, binds the audio and cache services if they are not already bound,
	 * registers the three local receivers and redraws the controls. It relies on broadcastManager
	 * from onCreate.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Binding with a START action; playTrackAt later binds with its own play intent when
			// no binding exists.
			Intent audioIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, and onStop nulls them after
		// unregistering, so repeated starts register each receiver once.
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
			IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("pro.holy.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("pro.holy.bible.king.james.Audio178007.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Draws the stopped state until the service connection callback arrives and redraws.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onResume() { super.onResume(); }
	
	/**
	 * Stores the scroll position so updateTrackList can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * Ads resume here only for an expandable playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
		}
	}
	
	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * the cache sync, unbinds both services, unregisters the receivers, drops cached views and
	 * stops blinking and the refresh animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio178007_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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
		// Dropped so the views are looked up afresh after the next start.
		trackTitleView = null;
		seekBar = null;
		showNowPlayingText();
		stopRefreshAnimation();
	}
	
	/**
	 * Cancels a running track info fetch so its result does not try to show a dialog on a
	 * destroyed activity.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing settings is now allowed, the pending ringtone
	 * request moves to the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestFileSavePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Play hands the local list to the service and starts its play action at the list's current
	 * index (0 without a list). Pause and stop use the service's own action strings. Previous and
	 * next go to the service only while it plays this list; otherwise they just move the local
	 * selection and refresh the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				audioIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				startService(audioIntent);
				eventName();
				getString(R.string.Audio178007_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio178007");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent transportIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(transportIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
			// icon.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,    getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					// off -> single
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// single -> all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// all -> off
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Group ids for track context menu entries; the item id of each entry carries the track index.
	 * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND are also used as permission request codes.
	 */
	static final class ContextMenuItem {
		static final int RINGTONE = 1;
		static final int NOTIFICATION_SOUND = 2;
		static final int ALARM_SOUND = 3;
		static final int SHARE = 4;
		
		static final int INFO = 6;
		
		static final int PLAY_AND_CACHE = 11;
		static final int DOWNLOAD = 12;
		static final int DOWNLOAD_CANCEL = 13;
		static final int PLAY = 14;
		static final int PLAY_ALT = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int RESET_POSITION = 18;
		static final int CACHE_DELETE = 19;
	}
	
	/**
	 * Selects the index in the local list and, when the adapter has an item there and the service
	 * exists, hands the list over and sends a play intent for that index. Without a binding it
	 * binds with the same intent, and onServiceConnected redraws; otherwise it redraws at once.
	 */
	private final void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
			startService(audioIntent);
			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Entries are added with the track index as item id, so onContextItemSelected reads the track
	 * from getItemId and the action from the group id. Invalid indexes get no menu entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(id)) return;
		AudioItem track = playlist.getItem(id);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(ContextMenuItem.INFO, id, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone needs both the flag and a phone-capable device.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(ContextMenuItem.RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(ContextMenuItem.NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(ContextMenuItem.ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(ContextMenuItem.SHARE, id, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to a user-facing name; any other type throws
	 * IllegalArgumentException, and the callers here pass only the three supported types.
	 */
	private String describeRingtoneType(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	
	private static String eventName() { return "Audio".toLowerCase() + "_event"; }
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony when the type is a ringtone. Each failure shows its own toast. Otherwise the item,
	 * playlist folder and type go to SetRingtoneService, which reports back through the
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsRingtone(int id, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex(id))
			audioItem = playlist.getItem(id);
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
		} else {
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
				ringtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			}
		}
	}
	
	/**
	 * Dispatches on the group id set in onCreateItemContextMenu; the item id is the track index,
	 * and -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			// Stores the item and shows progress dialog 3; onPrepareDialog for 3 starts the actual
			// fetch.
			case ContextMenuItem.INFO:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						track.type.isLive();
						trackInfoItem = track;
						showDialog(3);
					}
				}
				return true;
			// Setting a sound takes up to two permission steps: writing system settings first
			// (through the settings screen and onActivityResult), then storage write through
			// requestFileSavePermission.
			case ContextMenuItem.RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestFileSavePermission(ContextMenuItem.RINGTONE, id);
					} else {
						requestWriteSettingsPermission(ContextMenuItem.RINGTONE, id);
					}
				}
				return true;
			case ContextMenuItem.NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestFileSavePermission(ContextMenuItem.NOTIFICATION_SOUND, id);
					} else {
						requestWriteSettingsPermission(ContextMenuItem.NOTIFICATION_SOUND, id);
					}
				}
				return true;
			case ContextMenuItem.ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestFileSavePermission(ContextMenuItem.ALARM_SOUND, id);
					} else {
						requestWriteSettingsPermission(ContextMenuItem.ALARM_SOUND, id);
					}
				}
				return true;
			// With a describable track the text is its description; a missing track or playlist
			// shows an error toast and no chooser opens.
			case ContextMenuItem.SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							String text = this.describeTrack(track);
							if (text.length() == 0)
								text = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
				return true;
			// Plays a cacheable, non-live track through the cache. It builds a PendingIntent that
			// starts AudioService playing this index and playlist, carrying a nested PendingIntent
			// that reloads the saved playlist file, and gives it to the cache service as the
			// autoplay intent.
			case ContextMenuItem.PLAY_AND_CACHE:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isCacheable() && !track.type.isLive()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so distinct intents are not merged into one PendingIntent by the system.
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = track.title;
						Intent audioIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", id);
						audioIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							audioIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id);
						}
						audioIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178007_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
						}
						Intent playlistIntent = Audio178007_PlaylistManager.createLoadIntent(this, "Audio178007_playlist.json");
						audioIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// Calls the bound cache service directly, or falls back to a DOWNLOAD
						// start intent with autoplay extras when it is not bound.
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
							downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						eventName();
						getString(R.string.Audio178007_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio178007");
					}
				}
				return true;
			// Same as PLAY_AND_CACHE with autoplay false and no playback intent.
			case ContextMenuItem.DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isCacheable() && !track.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
						} else {
							Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case ContextMenuItem.DOWNLOAD_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			case ContextMenuItem.PLAY:
			case ContextMenuItem.PLAY_ALT:
				playTrackAt(id);
				eventName();
				getString(R.string.Audio178007_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio178007");
				return true;
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track.
			case ContextMenuItem.PAUSE:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent transportIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(transportIntent);
				}
				return true;
			case ContextMenuItem.STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent transportIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(transportIntent);
				}
				return true;
			// For the current track in the service, seeks to 0 and resets the stored progress; for
			// any other track only the stored progress is reset, which needs the cache service.
			// Rows are refreshed only when something changed.
			case ContextMenuItem.RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean processed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
						}
						processed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(id), 0);
						processed = true;
					}
					if (processed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes through the bound cache service or, when unbound, through a DELETE start
			// intent.
			case ContextMenuItem.CACHE_DELETE:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(track.uri);
						} else {
							Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Records the pending request, then either asks for storage write permission (with a rationale
	 * dialog first when the platform suggests one) or, when already granted, sets the sound right
	 * away. The pending type is the request code, so onRequestPermissionsResult knows which sound
	 * type to set.
	 */
	private void requestFileSavePermission(int asType, int trackIndex) {
		pendingPermissionRequest = asType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface p, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio178007.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface p) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
			}
		} else {
			// A granted permission maps the context menu group to the RingtoneManager type, then
			// the pending request is cleared.
			switch (asType) {
				case ContextMenuItem.RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case ContextMenuItem.NOTIFICATION_SOUND:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ContextMenuItem.ALARM_SOUND:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Request codes are the ContextMenuItem groups passed by requestFileSavePermission. An empty
	 * or denied result sets nothing, and the pending request is cleared in every case, including
	 * codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
											String permissions[],
											int[] grantResults) {
		switch (requestCode) {
			case ContextMenuItem.RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ContextMenuItem.NOTIFICATION_SOUND:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ContextMenuItem.ALARM_SOUND:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Shows a yes/no dialog; yes opens the system screen for this package's write-settings
	 * permission with request code 50, and no or cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(int asType, int trackIndex) {
		pendingPermissionRequest = asType;
		pendingTrackIndex = trackIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface p, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// request granting WRITE_SETTINGS
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface p) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Before API 23 (M) the write-settings permission needs no runtime grant, so this returns
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * False for a null uri or one equal to lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Dialog 2 is the track info alert; its inflated view is kept in trackInfoView for
	 * onPrepareDialog, and closing it either way clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface p) {
							showingTrackInfo = false;
						}})
					.create();
				break;
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// The dialog is removed only when a task was running; otherwise the
					// framework's cancel just dismisses it.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}
							}
						});
					dialog = progressDialog;
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Case 2 fills the info dialog from the trackInfo* fields; case 3 starts the fetch whose
	 * result later replaces dialog 3 with dialog 2.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Artist, album, year, shoutcast and description sections each show their heading,
				// divider and text only when the value is non-empty, and all three views are
				// hidden otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after layout; trackInfoScrollY
							// restores the position saved before recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}});
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			// Live streams use StreamInfoTask when isNewBadHtml allows it, or otherwise go
			// straight to showTrackInfo with empty metadata. Other tracks use TrackInfoTask, on an
			// asset file descriptor for assets or on the uri string otherwise.
			case 3:
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLive()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
								@Override
								public void onResult(StreamMetadata info) {
									showTrackInfo(item, info);
								}
							});
							trackInfoTask = task;
							task.execute(new String[]{ item.uri });
							return;
						}
						showTrackInfo(item, StreamMetadata.empty());
						return;
					}
					trackInfoItem = item;
					// Both overloads end in onTrackInfo(title, artist, album, year), which clears
					// the task fields and posts the swap from progress dialog 3 to info dialog 2
					// on the handler.
					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata info) {
							// A null result becomes an empty TrackMetadata so the dialog still
							// opens with whatever defaults it holds.
							if (info == null) info = new TrackMetadata();
							onTrackInfo(info.title, info.artist, info.album, info.year);
						}

						public void onTrackInfo(final String title, final String artist, final String album, final String year) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					};
					if (item.isAsset()) {
						TrackInfoTask assetTask = new TrackInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets live under the playlist folder when one is set: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							return;
						}
					}
					TrackInfoTask fileTask = new TrackInfoTask(infoListener);
					trackInfoTask = fileTask;
					fileTask.execute(new String[]{ item.uri });
					return;
				}
				// Reached only without a track item, for example after recreation with nothing
				// saved; the progress dialog is removed and an error event logged.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of NONE counts as
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Saves the pending fetch item, the info dialog contents and flags, refresh state and the
	 * title so onCreate can rebuild them.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll position is read from the live view only while the info dialog is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", refreshActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Sets up the broadcast manager before anything else because onStart registers receivers
	 * through it, inflates the controls, wires the buttons and list, restores saved state, then
	 * obtains the playlist either directly from resources or through the playlist manager.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio178007_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControlsView = stub.inflate();
			if (musicControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio178007.this);
		recyclerView.setLayoutManager(layoutManager);
		
		// gettingTrackInfo is true when the info dialog was open or a fetch item was saved; it
		// changes the playlist load age below.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			refreshActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		
		// Autoplay from the launching intent applies only on a fresh start, not after recreation.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is already loading, no new request is sent; the result arrives through
		// PlaylistManagerReceiver.
		if (!Audio178007_PlaylistManager.isLoading(this)) {
			// A playlist that needs no expansion is built straight from the four resource arrays
			// with the stored modes and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio178007_track_types, R.array.Audio178007_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio178007/playlist_513723_552196_178007";
				Playlist.PlaylistExpander temp = expander.fromResources(this, R.array.Audio178007_track_files, R.array.Audio178007_track_titles, R.array.Audio178007_track_descriptions, R.array.Audio178007_track_types);
				temp.loadMode = Playlist.LoadMode.AUTOMATIC;
				temp.shuffleMode = getShuffleMode();
				temp.repeatMode = getRepeatMode();
				temp.ownerClassName = getClass().getName();
				playlist = temp.build();
				updateTrackList();
			} else {
				needRefreshAction = true;
				// Sends a LOAD for the saved playlist file; the maximum age is 0 when track info
				// was showing or being fetched.
				long age = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L; // 24 hours in milliseconds
				Intent playlistIntent = new Intent("pro.holy.bible.king.james.Audio178007.PlaylistManager.action.LOAD", null, this, Audio178007_PlaylistManager.class);
				playlistIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178007_playlist.json");
				playlistIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
				startService(playlistIntent);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio178007_track_types, R.array.Audio178007_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh animation if an expansion is already under way.
			if (Audio178007_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();
		
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		
		// -1 makes the accent come from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Negative indexes are ignored; others start playback at that row.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) return;
		playTrackAt(index);
		eventName();
		getString(R.string.Audio178007_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio178007");
	}
	
	/**
	 * A fixed preferences name holds the player modes, separate from the activity's own
	 * preferences used for the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored name defaults to OFF; the playlist, the service and OFF are consulted only when
	 * the preferences object itself is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Creates the adapter or gives it the current list, scrolls to the saved position, then runs a
	 * pending autoplay if the service is available.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178007));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// listIndex is written by saveListPosition.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Autoplay waits in the fields when the service is not bound yet; onServiceConnected
		// handles it then.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// paused on a different playlist; a paused service on this same playlist is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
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
	 * Registers an empty playlist carrying the key, modes and owner class as the manager's current
	 * list, then asks the manager to expand the resource arrays into it and save the result. The
	 * outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void requestPlaylistExpand() {
		Intent playlistIntent = new Intent("pro.holy.bible.king.james.Audio178007.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178007_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio178007/playlist_513723_552196_178007";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio178007_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178007_track_files);
		playlistIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178007_track_titles);
		playlistIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178007_track_descriptions);
		playlistIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178007_track_types);
		playlistIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178007_playlist.json");
		playlistIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}
	
	/**
	 * Handles playlist manager results: a loaded or expanded list replaces the local one, a load
	 * failure triggers an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("pro.holy.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: true when the service is idle or
				// holds the old list, so it may be given the new one afterwards.
				boolean playlistsMatch = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's list is adopted with the modes taken from preferences, synced to
				// the service and shown; a loaded list is also saved back.
				Playlist newPlaylist = Audio178007_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// preserve the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateModeIcons();
					savePlaylist();
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// No saved list means building one from the resources.
			if ("pro.holy.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				requestPlaylistExpand();
				return;
			}
			if ("pro.holy.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsMatch = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio178007_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// preserve the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateModeIcons();
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only an ERROR carrying a status is examined, and of the statuses only
			// ERROR_EXPANDING has an effect here.
			if (!"pro.holy.bible.king.james.Audio178007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "pro.holy.bible.king.james.Audio178007.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
					switch (playlistStatus) {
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
	
	/**
	 * The list travels to the manager through its static current playlist, which must be set
	 * before the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("pro.holy.bible.king.james.Audio178007.PlaylistManager.action.SAVE", null, this, Audio178007_PlaylistManager.class);
		playlistIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178007_playlist.json");
		Audio178007_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Applies service broadcasts to the controls, but only while the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) return;
			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateCode);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showNowPlayingText();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// A stopped track resets progress and clears the title unless it already reads
					// no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						showNowPlayingText();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						showNowPlayingText();
						break;
					// Pause shows the play button and makes the time label blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. When the service is stopped and a title other than
				// no_track is set, the title is cleared instead of showing the text.
				String message = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				}
				setTrackTitle(message);
			} else if (!"pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
					&& "pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
		
	}
	
	/**
	 * Runs on a background thread to bring the cache entries in line with the files on disk and
	 * the service's playback, and reports whether any row needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio178007 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// When the service is bound, each entry is also checked against the track the service
			// plays.
			boolean needNotify = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different list, AudioItem.empty() stands in so
					// isSameAs still has something to compare.
					AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean isPlayingItem = item.isSameAs(playingItem);
						if (activity.audioCacheService.hasEntry(url)) {
							CacheItem entry = activity.audioCacheService.getItem(url);
							// A downloaded flag without a file is cleared. A DOWNLOADED state
							// without the flag gets the flag when the file exists and is reset to
							// NONE otherwise.
							if (entry.downloaded) {
								// A downloaded entry whose file is gone is
								// marked not downloaded.
								boolean good = activity.isCachedFileAvailable(url);
								if (!good) {
									activity.audioCacheService.setItemDownloaded(url, false);
									needNotify = true;
								}
							} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
								boolean good = activity.isCachedFileAvailable(url);
								if (good) {
									activity.audioCacheService.setItemDownloaded(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								needNotify = true;
							}
							// Queued items start downloading only on Wi-Fi. An entry still marked
							// PLAYING or STREAMING that is not the service's current track becomes
							// STOPPED.
							CacheItem.CacheState state = entry.state;
							if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLive()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isPlayingItem)) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								needNotify = true;
							}
						}
						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// live playback state.
						if (playing && isPlayingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								needNotify = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								needNotify = true;
							}
						}
					}
				} else {
					// Without the service only the file checks run.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						if (activity.audioCacheService.hasEntry(url)) {
							CacheItem entry = activity.audioCacheService.getItem(url);
							if (entry.downloaded) {
								boolean good = activity.isCachedFileAvailable(url);
								if (!good) {
									activity.audioCacheService.setItemDownloaded(url, false);
									needNotify = true;
								}
							} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
								boolean good = activity.isCachedFileAvailable(url);
								if (good) {
									activity.audioCacheService.setItemDownloaded(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								needNotify = true;
							}
						}
					}
				}
			}
			return new Boolean(needNotify);
		}
		
		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean notify = (Boolean) result;
			if (!isCancelled() && notify && activity.recyclerView != null) {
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
	
	/**
	 * Saves the first fully visible row, along with the player state and current track, to the
	 * activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 (no row fully visible, or an empty list) is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * With the menu item present the animation starts now and the flag is cleared; without it the
	 * flag is set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean ready = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			ready = false;
		}
		refreshActionReady = ready;
	}
	
	/**
	 * Also clears the deferred flag so a later menu creation does not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshActionReady = false;
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				boolean isOff = mode == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem optionItem = shuffleSubMenu.findItem(isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (optionItem != null) {
					optionItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem optionItem = repeatSubMenu.findItem(id);
				if (optionItem != null) {
					optionItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The share item is pinned to the action bar when sharing is shown, and the refresh item is
	 * kept only when needRefreshAction is set; a deferred refresh animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareItem) {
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
		// refreshMenuItem is assigned before startRefreshAnimation so the animation can attach to
		// it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Items handled here return true; others, including the shuffle choices, fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean applyDefault = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				requestPlaylistExpand();
				eventName();
				getString(R.string.Audio178007_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio178007");
				Analytics.logEvent("Audio", "Refresh", null);
				applyDefault = false;
				break;
			// Uses the service's now-playing text plus the uri of a shareable current item, or
			// describes the local current track; when both give nothing the DisplayNames fallback
			// is used.
			case R.id.share:
				{
					String message = "";
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, title);
						}
						AudioItem current = audioService.getCurrentItem();
						if (current != null && current.isShareable()) {
							if (message.length() > 0)
								message += " ";
							message += current.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = describeTrack(playlist.getCurrentItem());
					}
					if (message.length() == 0)
						message = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(intent);
				}
				applyDefault = false;
				break;
			// The shuffle choices leave applyDefault set, so the superclass still sees them.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					applyDefault = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					applyDefault = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					applyDefault = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				applyDefault = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				applyDefault = false;
				break;
			default:
				break;
		}
		// Returns the superclass's answer for items not handled here, and true for handled ones.
		if (applyDefault) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}
	
}
