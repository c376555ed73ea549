/*
 * Shows one audio playlist and keeps it in step with a bound AudioService, turning taps and menu
 * picks into start-service intents for that service, the cache service, the playlist manager or
 * the ringtone service. onStart binds both services and registers three local receivers; onStop
 * saves an expandable playlist, cancels cache sync, unbinds and unregisters. The playlist comes
 * from resource arrays or from Audio178014_PlaylistManager broadcasts, and a loaded or expanded
 * list is pushed to the rows, the mode indicators and the service. Service broadcasts drive the
 * seek bar, title and play and pause buttons; a track info dialog is filled by background tasks.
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
 * Row taps and long presses from PlaylistAdapter arrive here as a row position, and that same
 * number is used as an index into playlist and as the item id of every context-menu entry, so
 * adapter rows and playlist indexes are treated as the same numbers.
 */
public class Audio178014 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; shouldShowAds asks it with
	 * the key "none".
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

	/**
	 * Category for every Analytics event logged here, the value returned by getActivityType, and
	 * the base of getEventKey, which lowercases it to "audio_event".
	 */
	private static final String PLAYER_TYPE = "Audio";

	/**
	 * Key given to the PlaylistExpander both when onCreate builds the list straight from resources
	 * and when expandPlaylist asks the manager to rebuild it, so both paths label the list the
	 * same way.
	 */
	private static final String STARTUP_PLAYLIST_KEY = "Audio178014/playlist_513723_552196_178014";
	/**
	 * File name the playlist manager is told to load from, save to and expand into;
	 * createLoadIntent receives it too, so the cache-and-play path reloads the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio178014_playlist.json";
	/**
	 * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate
	 * from getPreferences, which holds the scroll row, player state and current track.
	 */
	private static final String PLAYER_PREFERENCES = "pro.holy.bible.king.james.AudioActivity";

	/**
	 * Managed dialog ids: showDialog builds them through onCreateDialog and fills them in
	 * onPrepareDialog, and removeDialog drops the cached progress dialog so the next show builds a
	 * new one.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_ID = 50;

	// Context menu groups
	private static final int SET_RINGTONE_GROUP_ID = 1;
	private static final int SET_NOTIFICATION_GROUP_ID = 2;
	private static final int SET_ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	/**
	 * onCreateItemContextMenu adds entries for the track info, ringtone, notification, alarm and
	 * share groups; onContextItemSelected also handles the cache, play, pause, stop, reset and
	 * delete groups below, dispatching on group id while the item id carries the row.
	 */
	private static final int CONTEXT_GET_TRACK_INFO_GROUP_ID = 6;
	private static final int CONTEXT_CACHE_AND_PLAY_GROUP_ID = 11;
	private static final int CONTEXT_CACHE_GROUP_ID = 12;
	private static final int CONTEXT_CANCEL_CACHE_GROUP_ID = 13;
	private static final int CONTEXT_PLAY_GROUP_ID = 14;
	private static final int CONTEXT_PLAY_FROM_URI_GROUP_ID = 15;
	private static final int CONTEXT_PAUSE_GROUP_ID = 16;
	private static final int CONTEXT_STOP_GROUP_ID = 17;
	private static final int CONTEXT_RESET_GROUP_ID = 18;
	private static final int CONTEXT_DELETE_GROUP_ID = 19;

	/**
	 * Used as the permission request code and stored in pendingPermissionType;
	 * requestStoragePermission and onRequestPermissionsResult map codes 1, 2 and 3 onto the sound
	 * types 1, 2 and 4.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;

	// Sound types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Sent to SetRingtoneService as RINGTONE_TYPE; getRingtoneTypeLabel maps each to a string
	 * resource and throws IllegalArgumentException for any other value.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Set by applyColors only when a color other than -1 arrives, then painted onto the music
	 * controls layout.
	 */
	private int controlsBackgroundColor;
	/**
	 * Last text put into the title, kept so it survives recreation under the StatusText key;
	 * several checks compare it with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
	 * the binding between onStop and the next connection; every caller checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from a cache-service connection until onStop or a disconnect; onStart binds again only
	 * while it is false.
	 */
	private boolean cacheBound;
	/**
	 * Read from CacheSyncTask's background thread as well as from the main thread.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A fresh task starts on every cache-service connection and is cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; captured in onSaveInstanceState, reapplied by
	 * applyTrackInfo after layout, and reset to 0 whenever freshly fetched info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Track info fields written by setTrackInfoFromMetadata for live streams or by the ID3
	 * listener for files, saved and restored across recreation, and read by applyTrackInfo; a null
	 * or empty field hides its section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog is fetching. Non-null from a context-menu pick until the
	 * fetch ends or is cancelled; saved as a parcelable so onCreate knows a fetch was under way.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running fetch, held so the progress dialog's cancel and onDestroy can stop it; the listeners
	 * set it back to null when they finish.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by differsFromLastBadHtml: a live item whose uri equals it skips StreamInfoTask
	 * and shows empty metadata. Saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list can be expanded by the playlist manager; it selects the
	 * manager load path in onCreate, triggers savePlaylist in onStop and gates AdManager.resume in
	 * onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Request to start track 0 once both a playlist and the service are present; onCreate sets it
	 * false, and each consumer clears it once it has been considered, so it acts at most once.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, held only when needRefreshAction is set; expanding and collapsing its
	 * action view runs and stops the refresh animation.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when an animation is asked for before the options menu exists; onCreateOptionsMenu
	 * starts it then, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; without it onCreateOptionsMenu removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be on screen; cleared by its OK button or cancel.
	 * When true at creation the saved playlist is loaded with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's list. onServiceConnected may swap in the service's own instance when both
	 * describe the same list, after which index and mode changes made here also change the
	 * service's copy.
	 */
	private Playlist playlist;
	private CacheRequest audioCacheHandle;

	// Action Toolbar
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Nulled by playTrack and onStop so the next setTrackTitle looks the view up again against the
	 * current layout.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The share paths pass it to DisplayNames.getName to build fallback text when nothing else was
	 * built.
	 */
	int lastTrackIndex = -1;
	/**
	 * Permission request in progress and the playlist row it is for, carried across the rationale
	 * dialog, the settings screen and the system permission result; -1 means none, and every
	 * outcome resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so each message replaces the text of the one before.
	 */
	private Toast input_toast = null;

	// Toolbar and indicators
	private int primaryColor = 0xdfffffff; // for play/pause/text icons
	/**
	 * Tint for idle shuffle and repeat indicators; active modes use primaryColor.
	 * applyToolbarTheme derives it from the toolbar theme's secondary text color.
	 */
	private int indicatorColor = 0xdfffffff;

	/**
	 * serviceBound is true only while connected; bindRequested also covers the gap between
	 * bindService and onServiceConnected, so onStart does not bind twice. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Read both when the context menu is built and when its items are handled; as initialized, the
	 * ringtone, notification and alarm entries are not added while share is.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	/**
	 * Keeps the share action in the options menu as an always-visible icon; when false the item is
	 * removed.
	 */
	private boolean showShareAction = true;

	/**
	 * Blink phase: the next tick shows the current-time text when true and hides it when false.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * that thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, read only on a fresh start; -1 means none.
	 * onServiceConnected or updatePlaylistView plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect the activity and service settle on one playlist before any auto-play, so the
	 * index played refers to the list the service then holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The service runs in our own process, so the binder hands us the service object.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			// Refreshed first so the seek bar and title reflect whatever the service is already
			// doing.
			updateProgressUi();

			// A paused track on this list is shown by blinking the current time.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startTitleBlink();

			if (playlist != null && audioService != null)
			{
				// See if the service has a playlist that matches ours. If so, we keep using it.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three outcomes: the service holds the same nonempty list and its instance is
				// adopted; it holds nothing or an empty list and receives ours; or it holds a
				// different list and neither side changes.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's object shares its current index and player state;
						// the adapter is repointed so the rows draw from it.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A specific track from the launching intent wins over the play-first request;
				// both are cleared so a later reconnect does not play again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false; // we used the request
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false; // we used the request
				}
			}

			// The indicators come from saved preferences, not from either playlist.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Disconnect clears the bound flag and the cache handle.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;
			// switchTo and loadAndMerge both run before the sync task starts, so the task reads
			// the cache entries after both calls.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio178014_cache.dat");
			// activity must be set before execute because doInBackground reaches every field
			// through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio178014.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheHandle = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; stopTitleBlink leaves
	 * it visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so polling ends by
	 * itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text for an item. With a title, any artist, album and year follow in
	 * parentheses: title T, artist A, album B gives "T (A, B)"; no artist, album B and year Y
	 * gives "T (B, Y)". A shareable item gets a space and its uri appended. Without a title only
	 * the uri is used. The result goes through the listening_to format.
	 */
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

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}

				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Yes and No share one click handler, which tells them apart by the which argument; the cancel
	 * handler covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickHandler).setNegativeButton(android.R.string.no, clickHandler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * Fills the track info fields for a live stream. Identity comparison with
	 * StreamMetadata.empty() treats that shared instance as no data. With data, the song title
	 * follows the item title after a blank line, and the stream section lists status, listeners,
	 * peak, maximum and bitrate, where status 0 reads as offline. Artist, album and year are
	 * emptied in every case so those dialog sections hide.
	 */
	private void setTrackInfoFromMetadata(AudioItem item, StreamMetadata metadata)
	{
		String shoutcastText;

		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Result target of StreamInfoTask. The task fields are cleared at once, and all dialog work is
	 * posted to the handler: the progress dialog is removed, the fields filled, the scroll reset,
	 * then showDialog triggers onPrepareDialog, which copies the fields into the view.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfoFromMetadata(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The event label records whether the uri differed from lastBadHtml.
					Analytics.logEvent(PLAYER_TYPE, "Show Track Info", differsFromLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it indicatorColor; SHUFFLE keeps the current
	 * icon and tints it primaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicatorView != null)
		{
			int color;

			switch (mode)
			{
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;

			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity list, then to the service's list. The service list is
	 * shuffled only when it lacks the activity list's order, so a list shared with the service is
	 * not shuffled a second time. The choice is committed synchronously to PLAYLIST_MODE, and a
	 * toast shows only for nonempty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		// Set the shared preference.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * OFF resets the icon and tints it indicatorColor; ONE_TRACK switches to the repeat-one icon
	 * and ALL_TRACKS keeps the plain icon, both finally tinted primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorView != null)
		{
			int color;

			switch (mode)
			{
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;

			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service first and the activity list second, then commits it to
	 * REPEAT_MODE so later getSavedRepeatMode calls return it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		// Set the shared preference.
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

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Pause is shown and play hidden only when play is true and the service holds this list; every
	 * other case shows play. Both views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean play)
	{
		boolean show = false;

		if (play && isPlayingThisPlaylist())
			show = true;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null url counts as not differing, the same as a uri equal to lastBadHtml.
	 */
	private boolean differsFromLastBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only with the cache service bound, a nonempty uri, and a file at the path the service
	 * maps it to. CacheSyncTask calls this from its background thread.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Three paths. Without the permission and with a rationale due, a Yes/No dialog asks first,
	 * and Yes requests it using pendingPermissionType as the code. Without a rationale it is
	 * requested at once. Either way onRequestPermissionsResult later reads pendingItemIndex. With
	 * the permission already held the sound is set now: code 2 for row 5 calls setAsSound(5,
	 * RINGTONE_TYPE_NOTIFICATION).
	 */
	private void requestStoragePermission(int rcode, int itemIndex)
	{
		pendingPermissionType = rcode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
									new DialogInterface.OnClickListener()
									{
										@Override
										public final void onClick(DialogInterface dialog, int which)
										{
											switch (which)
											{
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Audio178014.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
																					pendingPermissionType);
												break;

											case DialogInterface.BUTTON_NEGATIVE:
											default:
												pendingPermissionType = -1;
												pendingItemIndex = -1;
												break;
											}
										}
									},
									new DialogInterface.OnCancelListener()
									{
										@Override
										public final void onCancel(DialogInterface dialog)
										{
											pendingPermissionType = -1;
											pendingItemIndex = -1;
										}
									});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, rcode);
			return;
		}

		// Permission already granted; set the sound before clearing the pending values.
		switch (rcode)
		{
		case RINGTONE_PERMISSION_REQUEST:
			setAsSound(itemIndex, RINGTONE_TYPE_RINGTONE);
			break;

		case NOTIFICATION_PERMISSION_REQUEST:
			setAsSound(itemIndex, RINGTONE_TYPE_NOTIFICATION);
			break;

		case ALARM_PERMISSION_REQUEST:
			setAsSound(itemIndex, RINGTONE_TYPE_ALARM);
			break;

		default:
			break;
		}

		// Cleared after the immediate path so no later result reuses them.
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Created on first use with empty text, then reused for every message.
			if (input_toast == null)
				input_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (input_toast != null)
			{
				input_toast.setText(message);
				input_toast.show();
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until a service reference exists. When the service holds no list, the new
		// list is handed over as is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service list does not match ours, work continues only if it is the same
				// list as the new one; a different list returns here without touching the service.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int currentIndex = servicePlaylist.getCurrentIndex();
					// The index is kept when the new list holds the service's current item at the
					// same position. Otherwise the item is searched, then its uri: service at
					// index 3 playing X, with X at 5 in the new list, gives 5. No match leaves the
					// new list's index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							currentIndex = -1;
					}

					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// The service's play state is copied so saveListPosition records it.
				newPlaylist.playerState = audioService.getState();
			}

			// startIndex is reset after each hand-over, as everywhere else the playlist is given
			// to the service.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Yes opens the system write-settings page for this package, and the answer arrives in
	 * onActivityResult under WRITE_SETTINGS_REQUEST_ID. No or cancel drop the pending request.
	 */
	private void requestWriteSettingsPermission(int rcode, int position)
	{
		pendingPermissionType = rcode;
		pendingItemIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					// Send the user to the settings page to change settings
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_ID);
					break;
				}

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Looks the view up lazily and ignores the text when the layout lacks it.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * foregroundColor -1 means take the toolbar theme's primary text color; if the theme attribute
	 * is missing, primaryColor keeps its current value. indicatorColor falls back to primaryColor
	 * when no theme is set. Play, pause, previous, next, title and both times get primaryColor;
	 * the shuffle and repeat indicators get indicatorColor.
	 */
	private void applyToolbarTheme(int foregroundColor)
	{
		if (foregroundColor == -1)
		{
			// Use the color preferred by the current toolbar theme, if any.
			int resID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resID != 0)
			{
				foregroundColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resID));
				primaryColor = foregroundColor;
			}
		}
		else
			primaryColor = foregroundColor;

		indicatorColor = primaryColor;
		int resID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resID != 0)
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resID), primaryColor);

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(primaryColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(primaryColor);

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null)
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null)
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null)
			shuffleIndicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null)
			repeatIndicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(primaryColor);
	}

	/**
	 * Checks run in order: external storage must be mounted, a playlist must exist, the row must
	 * be valid, the item must not be a live stream, and a ringtone needs a phone, while
	 * notification and alarm sounds do not. The work then goes to SetRingtoneService with the
	 * item, the playlist folder and the type; each failed check shows its own toast.
	 */
	private void setAsSound(int itemIndex, int ringtoneType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null)
				{
					if (item.type.isLive())
					{
						String typeLabel = getRingtoneTypeLabel(ringtoneType);
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						if (!isPhoneDevice() && ringtoneType == RINGTONE_TYPE_RINGTONE)
						{
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String typeLabel = getRingtoneTypeLabel(ringtoneType);
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Marks the row current in the activity list, then needs an item from the adapter and a
	 * service reference before anything is sent. The whole list goes to the service with
	 * TRACK_INDEX; if not yet bound, the same intent is bound and onServiceConnected refreshes the
	 * controls. Without a service reference only the index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// Relies on recyclerView having been set in onCreate.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem trackItem = null;

		if (playlistAdapter != null)
		{
			trackItem = playlistAdapter.getItem(index);
		}

		if (trackItem != null && audioService != null)
		{
			// Change the playlist in the service.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clear current title, which will be reset when the broadcast
			// triggered by playing the track is sent out.
			trackTitleView = null;

			// bindRequested keeps onStart from binding a second time while this bind is pending.
			if (!serviceBound)
			{
				// The player isn't running yet, so bind to the service.
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateProgressUi();
		}
	}

	/**
	 * The text is stored in statusText before the view lookup, so it survives even when the layout
	 * has no title view.
	 */
	private void setTrackTitle(String text)
	{
		// Remember title in case playlist does a refresh.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private String getRingtoneTypeLabel(int type)
	{
		int labelID;

		switch (type)
		{
		case RINGTONE_TYPE_RINGTONE:
			labelID = R.string.ringtone;
			break;

		case RINGTONE_TYPE_NOTIFICATION:
			labelID = R.string.notification_sound;
			break;

		case RINGTONE_TYPE_ALARM:
			labelID = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(labelID);
	}

	/**
	 * Returns "audio_event" for the player type "Audio".
	 */
	private static String getEventKey()
	{
		return PLAYER_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Builds a template with the startup key, saved modes and owner class, stores it in the
	 * manager before sending the EXPAND intent, and passes the four resource arrays and the file
	 * name. SAVE_AFTER_EXPANDING asks the manager to write the result itself. The refresh
	 * animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("pro.holy.bible.king.james.Audio178014.PlaylistManager.action.EXPAND", null,
											getApplicationContext(), Audio178014_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = STARTUP_PLAYLIST_KEY;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio178014_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178014_track_files);
		expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178014_track_titles);
		expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178014_track_descriptions);
		expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178014_track_types);
		expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later just repoints it, restores the scroll row
	 * saved by saveListPosition, then runs any pending auto-play.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178014));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to the saved position.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPosition);
		}

		// Run an auto-play operation.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play starts only when the service is stopped, or paused on a different
				// list, so a track already playing or paused on this list is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
					playTrack(autoPlayTrack);

				// Cleared even when nothing was played, so the request is used once.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
					return;

				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
					playTrack(0);
			}

			// Cleared only when a service reference exists; without one the request waits for
			// onServiceConnected.
			autoPlayFirst = false; // we used the request
		}
	}

	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences(PLAYER_PREFERENCES, Context.MODE_PRIVATE);
	}

	private void playAfterReset()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * The preference defaults to OFF, so a first run returns OFF, and Enum.valueOf throws on an
	 * unknown stored name. The playlist and service fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences preferences = getPlayerPreferences();
		Playlist.RepeatMode mode = null;

		if (preferences != null)
		{
			String savedMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(savedMode);
		}

		if (mode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Mirrors getSavedRepeatMode with the PLAYLIST_MODE key and a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences preferences = getPlayerPreferences();
		Playlist.ShuffleMode mode = null;

		if (preferences != null)
		{
			String savedMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the list's player state name and
	 * current index, in this activity's own preferences; updatePlaylistView reads listIndex back.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION)
				listPosition = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
			titleBlinker.start();
	}

	/**
	 * True only when the service holds a list that isSamePlaylist matches against ours. It gates
	 * the service controls, the seek listener and every AudioServiceReceiver update.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * From API level M on, writing system settings needs the user's grant; earlier levels always
	 * allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the flag lets
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation()
	{
		boolean startLater;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else
			startLater = true;

		// Remember to start the animation once the menu item exists.
		startProgressWhenReady = startLater;
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Collapses the refresh action view and drops any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call; without one nothing changes. When the service is on
	 * this list: enables it, sets max from the duration, shows position and total time, sets the
	 * title when the view is not yet looked up, no text is stored or it reads no_track, polls
	 * while playing and installs the seek listener. Otherwise resets to the no-track state, stops
	 * the blink and redraws the rows.
	 */
	private void updateProgressUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String positionText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					// A duration of -1 shows 0:00.
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service still holds this list;
						// the time text follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands the current list to the manager before sending SAVE with the playlist file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("pro.holy.bible.king.james.Audio178014.PlaylistManager.action.SAVE", null, this,
										Audio178014_PlaylistManager.class);
		saveIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio178014_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Does nothing until currentTimeView has been looked up; otherwise stops the timer and forces
	 * the time visible so it is not left hidden mid-blink.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A background of -1 keeps the current controls color; the foreground goes to
	 * applyToolbarTheme, where -1 means use the theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout ctrls = (LinearLayout) findViewById(R.id.music_controls);
			if (ctrls != null)
				ctrls.setBackgroundColor(controlsBackgroundColor);
		}

		applyToolbarTheme(foregroundColor);
	}

	/**
	 * Entries carry the row as their item id. The ringtone entry also needs a phone. A null item
	 * still gets the sound and share entries, under a generic header.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GET_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (canSetRingtone && isPhoneDevice())
				menu.add(SET_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);

			if (canSetNotificationSound)
				menu.add(SET_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);

			if (canSetAlarmSound)
				menu.add(SET_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);

			if (canShare)
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return PLAYER_TYPE;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getEventKey();
		getString(R.string.Audio178014_activity_title);
		Analytics.logEvent(PLAYER_TYPE, "Play", "Audio178014");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio178014_activity_title);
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
	 * After the settings screen: with the grant, the storage step resumes using the saved type and
	 * row; without it, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_ID)
		{
			if (canWriteSettings())
			{
				// Resume storage permission request.
				if (pendingPermissionType != -1 && pendingItemIndex != -1)
					requestStoragePermission(pendingPermissionType, pendingItemIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingItemIndex = -1;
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
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewID = v.getId();

			// Play pushes the activity list to the service and sends TRACK_INDEX for its current
			// row, or 0 with no list, so the service plays this list even if it held another.
			if (viewID == R.id.play)
			{
				if (audioService != null)
				{
					// Here play() picks up a paused track.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventKey();
					getString(R.string.Audio178014_activity_title);
					Analytics.logEvent(PLAYER_TYPE, "Play", "Audio178014");
				}
			}
			else if (viewID == R.id.pause)
			{
				// Pause and stop only send the action, acting on whatever the service holds.
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewID == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewID == R.id.prev)
			{
				// With the service on this list, previous and next go through it; otherwise only
				// the local selection moves and the rows redraw, with no playback.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
				Playlist.ShuffleMode mode = getSavedShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewID == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getSavedRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode)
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
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu; -1 goes to the base class,
	 * as does any unknown group. Every group handled below returns true, whether or not its checks
	 * let it act.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
		{
			// Not a row item
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info only records the item and shows the progress dialog; onPrepareDialog starts
		// the fetch.
		if (groupId == CONTEXT_GET_TRACK_INFO_GROUP_ID)
		{
			if (playlist != null)
			{
				AudioItem trackInfo = playlist.getItem(position);
				if (trackInfo != null)
				{
					trackInfo.type.isLive();
					gettingTrackInfoItem = trackInfo;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
		case SET_RINGTONE_GROUP_ID:
			if (canSetRingtone)
			{
				// Write settings comes before the storage permission; each step carries the row
				// through pendingItemIndex.
				if (canWriteSettings())
					requestStoragePermission(RINGTONE_PERMISSION_REQUEST, position);
				else
					requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
			}
			break;

		case SET_NOTIFICATION_GROUP_ID:
			if (canSetNotificationSound)
			{
				if (canWriteSettings())
					requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, position);
				else
					requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
			}
			break;

		case SET_ALARM_GROUP_ID:
			if (canSetAlarmSound)
			{
				if (canWriteSettings())
					requestStoragePermission(ALARM_PERMISSION_REQUEST, position);
				else
					requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
			}
			break;

		case SHARE_GROUP_ID:
			if (canShare)
			{
				Intent sendIntent = null;

				if (playlist != null)
				{
					AudioItem itemInfo = playlist.getItem(position);
					if (itemInfo != null)
					{
						String shareText = buildNowPlayingText(itemInfo);

						// Falls back to a name from DisplayNames when the built text is empty.
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));

						sendIntent = new Intent("android.intent.action.SEND");
						sendIntent.setType("text/plain");
						sendIntent.putExtra("android.intent.extra.TEXT", shareText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (sendIntent != null)
				{
					startActivity(sendIntent);
					return true;
				}
			}
			break;

		// Cache and play: a PLAY intent for this row is wrapped in a PendingIntent for the cache
		// service to send after the download, along with a second PendingIntent that reloads the
		// playlist file. Each gets a fresh RequestCodes value, because with flags 0 getService
		// returns any existing matching PendingIntent unchanged, old extras included.
		case CONTEXT_CACHE_AND_PLAY_GROUP_ID:
			if (playlist != null)
			{
				AudioItem fileInfo = playlist.getItem(position);
				if (fileInfo != null && fileInfo.isCacheable() && !fileInfo.type.isLive())
				{
					int requestID = RequestCodes.next();
					Playlist currentList = playlist;
					String title = fileInfo.title;

					Intent intent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", position);
					intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					if (currentList != null)
						intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", currentList.id);
					intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178014_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						intent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);

					Intent loadIntent = Audio178014_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					intent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestID, intent, 0);

					if (pendingIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service gets the call directly; otherwise a DOWNLOAD intent
					// with AUTOPLAY starts the service.
					if (audioCacheService != null)
						audioCacheService.download(fileInfo.uri, false, true, pendingIntent);
					else
					{
						// Tell service to start download immediately (and autoplay).
						Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
															AudioCacheService.class);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", fileInfo.uri);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(serviceIntent);
					}

					getEventKey();
					getString(R.string.Audio178014_activity_title);
					Analytics.logEvent(PLAYER_TYPE, "Play", "Audio178014");
				}
			}
			break;

		// Download only: straight to a bound cache service, else a DOWNLOAD intent with AUTOPLAY
		// false.
		case CONTEXT_CACHE_GROUP_ID:
			if (playlist != null)
			{
				AudioItem fileInfo = playlist.getItem(position);
				if (fileInfo != null && fileInfo.isCacheable() && !fileInfo.type.isLive())
				{
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(fileInfo.uri);
						return true;
					}

					Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
														AudioCacheService.class);
					serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", fileInfo.uri);
					serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
			}
			break;

		case CONTEXT_CANCEL_CACHE_GROUP_ID:
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem fileInfo = playlist.getItem(position);
				if (fileInfo != null)
					audioCacheService.cancelDownload(fileInfo.uri);
			}
			break;

		case CONTEXT_PLAY_GROUP_ID:
		case CONTEXT_PLAY_FROM_URI_GROUP_ID:
			playTrack(position);

			getEventKey();
			getString(R.string.Audio178014_activity_title);
			Analytics.logEvent(PLAYER_TYPE, "Play", "Audio178014");
			break;

		case CONTEXT_PAUSE_GROUP_ID:
			// Pause and stop act only on the row the service is currently playing from this list;
			// other rows are ignored.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case CONTEXT_STOP_GROUP_ID:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// Reset rewinds the service when this row is current and clears the stored progress when
		// the cache service is bound; rows redraw only if something changed.
		case CONTEXT_RESET_GROUP_ID:
			if (audioService != null && playlist != null)
			{
				boolean requestUpdate = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					// Jump back to the beginning of the current track.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(position), 0);

					requestUpdate = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					requestUpdate = true;
				}

				if (requestUpdate)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Delete goes straight to a bound cache service, else through a DELETE intent.
		case CONTEXT_DELETE_GROUP_ID:
			// Delete the cached file
			if (playlist != null)
			{
				AudioItem fileInfo = playlist.getItem(position);
				if (fileInfo != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteFile(fileInfo.uri);
						return true;
					}

					Intent deleteIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(),
														AudioCacheService.class);
					deleteIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", fileInfo.uri);
					startService(deleteIntent);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before lookups and listeners, the list view
	 * exists before a playlist can be shown, saved state is restored before the playlist is chosen
	 * because showingTrackInfo changes the load age, and applyToolbarTheme runs last so every
	 * control it tints exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio178014_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout rather than one taken
			// from the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
			{
				// Hide the player UI.
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev_button = (ImageButton) findViewById(R.id.prev);
		if (prev_button != null)
			prev_button.setOnClickListener(this);

		ImageButton next_button = (ImageButton) findViewById(R.id.next);
		if (next_button != null)
			next_button.setOnClickListener(this);

		ImageButton shuffle_button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle_button != null)
			shuffle_button.setOnClickListener(this);
		ImageButton repeat_button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat_button != null)
			repeat_button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needID3Data;

		// Restores the keys written by onSaveInstanceState; a pending fetch item also counts as
		// needing track info.
		if (savedInstanceState != null)
		{
			needID3Data = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needID3Data;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				needID3Data = true;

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			needID3Data = false;

		Intent intent = getIntent();
		// Auto-play extras are read only on a fresh start, so recreation does not replay.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// Manager not busy: an expandable list is loaded by the manager from the saved file with a
		// max age of 86400000 ms (24 × 60 × 60 × 1000), or 0 when track info is involved, and the
		// result comes back as a broadcast. A fixed list is built straight from resources and
		// shown.
		if (!Audio178014_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio178014_track_types, R.array.Audio178014_track_files);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;

				// If we're showing track info, load the saved playlist regardless of its age.
				long expirationMillis = !showingTrackInfo && !needID3Data ? 86400000L : 0L;

				Intent loadIntent = new Intent("pro.holy.bible.king.james.Audio178014.PlaylistManager.action.LOAD", null, this,
												Audio178014_PlaylistManager.class);
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				loadIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
				startService(loadIntent);
			}
			else
			{
				// Load the playlist directly.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = STARTUP_PLAYLIST_KEY;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio178014_track_files, R.array.Audio178014_track_titles,
																				R.array.Audio178014_track_descriptions, R.array.Audio178014_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				updatePlaylistView();
			}
		}
		else
		{
			// Manager already busy: on a fresh start the flags are recomputed, and an expand in
			// progress restarts the animation.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio178014_track_types, R.array.Audio178014_track_files);
			}

			if (Audio178014_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarTheme(-1);
	}

	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView for applyTrackInfo and
	 * onSaveInstanceState; its OK and cancel both clear showingTrackInfo. The progress dialog's
	 * cancel stops the fetch and removes the dialog so it is built anew next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
														.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
														{
															@Override
															public final void onClick(DialogInterface dialog, int which)
															{
																showingTrackInfo = false;
															}
														}).setOnCancelListener(new DialogInterface.OnCancelListener()
														{
															@Override
															public final void onCancel(DialogInterface dialog)
															{
																showingTrackInfo = false;
															}
														}).create();

		case DIALOG_GET_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancel the running task.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is forced to an always-visible icon. The refresh item is kept and held only
	 * for expandable lists, and a deferred animation starts now that it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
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
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running fetch and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items left with handled false go on to the base class, including both shuffle choices after
	 * they are applied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The scroll row is saved first so updatePlaylistView can restore it when the expanded
		// list arrives.
		case R.id.refresh:
			// Save current list scroll position.
			saveListPosition();

			expandPlaylist();

			getEventKey();
			getString(R.string.Audio178014_activity_title);
			Analytics.logEvent(PLAYER_TYPE, "Refresh", "Audio178014");
			Analytics.logEvent(PLAYER_TYPE, "Refresh", null);

			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		// Share text comes from the service's now-playing text plus a shareable item's uri;
		// failing that, from the activity list's current item; failing that, from DisplayNames.
		case R.id.share:
		{
			String shareText = "";

			if (audioService != null && audioService.hasTrack())
			{
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, nowPlayingText);

				// And append the URI if present.
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.isShareable())
				{
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + nowPlayingItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				shareText = buildNowPlayingText(playlist.getCurrentItem());

			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));

			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("text/plain");
			sendIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(sendIntent);

			handled = true;
			break;
		}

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
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}

		return true;
	}

	/**
	 * Saves the scroll row, player state and current index each time the screen leaves the front.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * For the progress dialog this starts the fetch matching the item: a live stream gets
	 * StreamInfoTask unless its uri equals lastBadHtml, which shows empty metadata at once; an
	 * asset opens a file descriptor under the playlist folder; any other item passes its uri to
	 * TrackInfoTask. Each listener and each early exit removes the progress dialog through the
	 * handler.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			applyTrackInfo();
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			final AudioItem trackItem = gettingTrackInfoItem;

			if (trackItem != null)
			{
				if (trackItem.type.isLive())
				{
					if (differsFromLastBadHtml(trackItem.uri))
					{
						gettingTrackInfoItem = trackItem;
						StreamInfoTask.ResultListener shoutcastListener = new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult(StreamMetadata metadata)
							{
								showTrackInfo(trackItem, metadata);
							}
						};
						StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { trackItem.uri });
						return;
					}

					showTrackInfo(trackItem, StreamMetadata.empty());
					return;
				}

				gettingTrackInfoItem = trackItem;
				TrackInfoListener id3Listener = new TrackInfoListener()
				{
					public void getFailed()
					{
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							});
						}
					}

					@Override
					public void onTrackInfo(TrackMetadata result)
					{
						// A null result falls back to the item title with no artist, album or
						// year.
						if (result != null)
						{
							trackInfoTitle = result.title;
							trackInfoAlbum = result.album;
							trackInfoArtist = result.artist;
							trackInfoYear = result.year;
						}
						else
						{
							trackInfoTitle = trackItem.title;
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
						}

						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GET_TRACK_INFO);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (trackItem.isAsset())
				{
					TrackInfoTask assetTask = new TrackInfoTask(id3Listener);
					trackInfoTask = assetTask;
					try
					{
						String url = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens the uri as it is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						// A missing asset clears the fetch and removes the dialog without showing
						// info.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				TrackInfoTask id3Task = new TrackInfoTask(id3Listener);
				trackInfoTask = id3Task;
				id3Task.execute(new String[] { trackItem.uri });
				return;
			}

			// No item to fetch: the dialog is removed and the error logged.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
			Analytics.logEvent(PLAYER_TYPE, "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Runs only while showingTrackInfo is set and the view exists. The title falls back to the
	 * track_has_no_title string; each other section is shown with its heading and divider when its
	 * text is nonempty and hidden otherwise.
	 */
	private void applyTrackInfo()
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

			View headingView;
			View lineView;
			TextView textView;

			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the saved scroll position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll runs after layout, when the scroll view knows its
						// content height; only the description section restores the scroll.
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
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks the shuffle and repeat entries from the saved preferences each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				MenuItem selectedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
															? R.id.shuffle_mode_off
															: R.id.shuffle_mode_on);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int selectedID = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					selectedID = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					selectedID = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem selectedItem = subMenu.findItem(selectedID);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first result is read since one permission was requested. The pending values are
	 * cleared after every code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
			break;

		case NOTIFICATION_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
			break;

		case ALARM_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RINGTONE_TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// AdManager.resume runs only for expandable lists.
		if (playlistIsExpandable)
			AdManager.resume();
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
		// Marks that the activity is being recreated; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes the keys onCreate reads back. The scroll offset is taken from the live dialog
		// only while it is shown; otherwise none is written and onCreate falls back to 0.
		super.onSaveInstanceState(outState);

		// If we're requesting track info, save whatever we're asking for info about.
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START action unless bound or pending, binds the cache service
	 * unless bound, and registers each receiver only if not already held, matching the unregister
	 * calls in onStop. The final refresh uses whatever service reference is held;
	 * onServiceConnected refreshes again once bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent serviceIntent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateProgressUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable list unless the manager is already saving, then cancels the sync
		// task, unbinds, unregisters, and forgets cached views so they are looked up again.
		if (playlistIsExpandable && !Audio178014_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Detach from the service if bound.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(audioCacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopTitleBlink();
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Registered in onStart for SetRingtoneService's done and error broadcasts; onReceive reads
	 * the action and changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
				"pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles the manager's answers. A loaded or expanded list replaces playlist with the
	 * manager's current list and is pushed everywhere; not loaded starts an expand; only an
	 * expanding error stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;

				// Decided before playlist is replaced: false with no service, or when the service
				// holds a different list than the old one; true when it holds none or the same
				// one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					updateService = false;

				// Saved modes override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist currentPlaylist = Audio178014_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateModeIndicators();

					// The expanded path skips this save; expandPlaylist set SAVE_AFTER_EXPANDING
					// on its request.
					savePlaylist();

					if (updateService)
					{
						// Change the playlist in the service.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateProgressUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startTitleBlink();
				}
			}
			else if ("pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;

				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					updateService = false;

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist currentPlaylist = Audio178014_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateModeIndicators();

					if (updateService)
					{
						// Change the playlist in the service.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stopped even when the manager had no list to give.
				stopRefreshAnimation();
			}
			else if ("pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do when the playlist has been saved.
			}
			else if ("pro.holy.bible.king.james.Audio178014.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatus = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					switch (PlaylistStatus.valueOf(playlistStatus))
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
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
	 * Every broadcast is ignored unless the service holds this list. STATE_CHANGED sets buttons,
	 * blink and title for the new state and redraws the rows; POSITION_CHANGED moves the seek bar;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				String dataString = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(dataString))
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// Stopped rewinds the controls and blanks the title unless it already reads
				// no_track.
				case Stopped:
					playAfterReset();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// If status text is "(No Track)", leave it.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updateProgressUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Missing or empty text becomes no_track. While stopped, new text is blanked
				// unless the title already reads no_track: stopped with title "Song" and text "X"
				// gives "".
				String nowPlayingText = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);

				setTrackTitle(nowPlayingText);
			}
			else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with the playlist and the files
	 * on disk. A cached file counts as present when the file exists. The task
	 * returns true when any entry changed, so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set before execute; the task reads the activity's fields through it from its background
		 * thread.
		 */
		Audio178014 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			Playlist currentList = activity.playlist;
			boolean needsRefresh = false;

			if (currentList != null && activity.audioCacheService != null)
			{
				boolean online = NetworkUtils.isConnected();

				// With the service: each row's cache entry is reconciled with the disk, queued
				// entries start downloading while online, PLAYING or STREAMING marks on rows other
				// than the service's current one become STOPPED, and the current row takes the
				// service's state.
				if (activity.audioService != null)
				{
					// Determine if current file matches currently playing file (if any).
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list the comparison item is
					// AudioItem.empty(); the checks below also require currentPlaylist, so no row
					// receives a play state then.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int idx = 0; idx < count && !isCancelled(); idx++)
					{
						AudioItem item = activity.playlist.getItem(idx);
						if (item != null)
						{
							String itemURI = item.uri;
							boolean current = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasEntry(itemURI))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemURI);

								// A downloaded flag without a file is cleared; a DOWNLOADED state
								// without the flag gets the flag when the file exists and is reset
								// to NONE otherwise.
								if (cacheItem.downloaded)
								{
									// An entry marked as having a file is demoted to
									// not-downloaded unless the file is on disk.
									if (!activity.cachedFileExists(itemURI))
									{
										activity.audioCacheService.setItemDownloaded(itemURI, false);
										needsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.cachedFileExists(itemURI))
										activity.audioCacheService.setItemDownloaded(itemURI, true);
									else
										activity.audioCacheService.setItemStatus(itemURI, CacheItem.CacheState.NONE);
									needsRefresh = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// Queued entries start downloading only while online and only for
								// cacheable, non-live items.
								if (online && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLive())
										activity.audioCacheService.downloadFile(item.uri);
								}
								else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
											&& (!currentPlaylist || !current))
								{
									activity.audioCacheService.setItemStatus(itemURI, CacheItem.CacheState.STOPPED);
									needsRefresh = true;
								}
							}

							// Playing maps to STREAMING or PLAYING and paused to PAUSED; a stopped
							// service skips the row through continue.
							if (currentPlaylist && current)
							{
								CacheItem.CacheState playState;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										playState = CacheItem.CacheState.STREAMING;
									else
										playState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									playState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(itemURI, playState);
								needsRefresh = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the downloaded flags are reconciled, by the same
					// rules as above.
					int count = activity.playlist.size();
					for (int idx = 0; idx < count && !isCancelled(); idx++)
					{
						AudioItem item = activity.playlist.getItem(idx);
						if (item != null)
						{
							String itemURI = item.uri;

							if (activity.audioCacheService.hasEntry(itemURI))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemURI);

								if (cacheItem.downloaded)
								{
									if (activity.cachedFileExists(itemURI))
										continue;

									activity.audioCacheService.setItemDownloaded(itemURI, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (activity.cachedFileExists(itemURI))
										activity.audioCacheService.setItemDownloaded(itemURI, true);
									else
										activity.audioCacheService.setItemStatus(itemURI, CacheItem.CacheState.NONE);
								}

								needsRefresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return needsRefresh;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean needsRefresh)
		{
			// Runs on the main thread; the rows redraw only when an entry changed and the task was
			// not cancelled.
			if (!isCancelled() && needsRefresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
