/*
 * Runs a screen that lists one fixed set of audio tracks and drives their playback through a bound
 * AudioService, whose local broadcasts keep the seek bar, time labels, title and play/pause
 * buttons in step. The playlist comes from Audio177959_PlaylistManager, reached through its LOAD,
 * EXPAND and SAVE intents and a static current-playlist slot, or is built straight from resource
 * arrays when it cannot be expanded. A bound AudioCacheService starts a CacheSyncTask that
 * reconciles cache records with files on disk. Shuffle and repeat choices persist in shared
 * preferences and are pushed into both the activity's and the service's playlist. Ringtone setting
 * passes through write-settings and storage permission steps, and track details are fetched in the
 * background for a pair of managed dialogs.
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
 * Acts as its own button click listener and as the playlist adapter's row-click and context-menu
 * listener, so list rows and transport buttons both funnel into the same playTrack and
 * service-intent paths.
 */
public class Audio177959
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdHelper adGate = new AndromoActivity.AdHelper();
    
    /**
     * Background colour last applied to the music control bar by applyColors; left unchanged when
     * that method receives 0xFFFFFFFF.
     */
    private int toolbarColor;
    private View trackInfoView;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private CacheRequest playbackLoader;
    private Audio177959.CacheSyncTask cacheSyncTask;

	/**
	 * Track whose details are being fetched for the loading dialog (3); saved as
	 * "GettingTrackInfo" so a recreated activity knows a lookup was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background lookup behind the loading dialog; cancelled when that dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
    /**
     * Snapshot of the text shown in the track info dialog (2); kept in fields so
     * onSaveInstanceState can carry it across recreation and onPrepareDialog can refill the view.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * Stream URL whose last metadata lookup returned nothing, so later requests for it skip the
     * network; volatile because the lookup result listener writes it.
     */
    volatile String lastBadHtml;
	/**
	 * serviceBound flips in onServiceConnected; serviceBinding marks a bind already requested so
	 * onStart does not issue a second bindService before the first connects.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both playlist and service are ready; onCreate resets it to
	 * false, and refreshList or onServiceConnected consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
    /**
     * With these three left false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries; share stays on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	private boolean refreshAnimating;

	/**
	 * Whether the refresh menu entry is kept; set when the playlist can be expanded and saved
	 * across recreation as "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
    int trackInfoScrollY;
	private String statusText;
	/**
	 * Stays -1 in the shown code; passed to DisplayNames.getName when a share label would
	 * otherwise be empty.
	 */
	int currentIndex = -1;
	/**
	 * Request code 1, 2 or 3 and the track index of a ringtone request that is waiting on a
	 * permission dialog or the system settings screen; -1 means nothing is waiting.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * Tints for the transport icons and text; applyThemeColors replaces both, with inactiveTint
	 * used for the shuffle and repeat indicators.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * Visibility state toggled by blinkTimer on each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
	 * -1 means none, and it is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;

    /**
     * Views looked up lazily and cached; onStop clears trackTitleView and seekBar so the next
     * start looks them up again.
     */
    private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Builds the label for an audio track with additional information.
	 *
	 * @param item The audio track.
	 * @return A label for the audio track.
	 */
	private String buildTrackLabel(AudioItem item) {
		// Label shape is "title (album, artist, year)" with missing parts dropped, the stream URI
		// added after a space when the item is shareable, and the whole thing passed through the
		// listening_to format.
		String trackLabel;

		trackLabel = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// Example: title "T", no album, artist "B", year "Y" gives "T (B, Y)"; with none
				// of the three extras the label is just "T".
				if (hasAlbum || hasArtist || hasYear) {
					trackLabel = title + " (";

					if (hasAlbum) {
						trackLabel += album;

						if (hasArtist) {
							trackLabel += ", " + artist;
						}

						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else {
						if (hasArtist) {
							trackLabel += artist;

							if (hasYear) {
								trackLabel += ", " + year;
							}
						} else if (hasYear) {
							trackLabel += year;
						}
					}

					trackLabel += ")";
				} else {
					trackLabel = title;
				}

				// Shareable items get their URI appended so the recipient of a share can open the
				// track.
				if(item.isShareable()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			} else {
				// Without a title the label falls back to the URI; with neither, an empty string
				// is still handed to the listening_to format.
				String stream = item.uri;
				if ((stream != null) && (stream.length() > 0)) {
					trackLabel = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons go to the same listener, which tells them apart by the which argument; the
		// cancel listener covers back-press dismissal.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, listener)
		.setNegativeButton(android.R.string.no, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Shows track information in a dialog.
	 *
	 * @param item The track or stream.
	 * @param metadata Metadata (if streaming).
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clearing the task and pending item first means a later cancel of the loading dialog no
		// longer tries to cancel this finished lookup.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// Posting runs the dialog swap on the handler's thread, the one that created the
			// activity, whatever thread delivered the result.
			handler.post(new Runnable() {
				public void run() {
					// The loading dialog (3) is removed, not just hidden, so the next request
					// builds it afresh; dialog 2 is then shown with the fields just filled.
					removeDialog(3);

					affectedTrackInfo(item, metadata);

					// A new track starts its description scrolled to the top; a saved offset only
					// applies when the same dialog is restored.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// Analytics label reports whether the item's URL is not the last one whose
					// stream lookup came back empty.
					Analytics.logEvent("Audio", "Show Track Info",
							isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void affectedTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcast, lineBreak;

		// Stream details are used only when metadata is present and is not the shared empty
		// instance, compared by identity.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			lineBreak = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song "Song" give "Radio", a blank line, then
				// "Song", each break being the platform line separator.
				trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Status 0 reads as offline, any other value as online, followed by current and unique
			// listeners, peak, maximum and bitrate on separate lines.
			shoutcast  = ((metadata.status == 0) ? getString(R.string.metadata_status_offline)
					: getString(R.string.metadata_status_online)) + lineBreak;
			shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners,
					metadata.uniqueListeners) + lineBreak;
			shoutcast +=  getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineBreak;
			shoutcast +=  getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineBreak;
			shoutcast +=  getString(R.string.metadata_bitrate, metadata.bitrate);

			trackInfoShoutcast = shoutcast;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// These three are cleared here, so the artist, album and year sections of the info dialog
		// stay hidden after this method runs.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Checks whether the cached file for an item exists.
	 *
	 * @param fileName The cached file name.
	 * @return True if the file exists.
	 */
	private boolean isCachedFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// service maps the name to a path that is checked on disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& (new File(audioCacheService.getFilePath(fileName)).exists());
	}

	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm; type carries the track index
	 * and is passed to setRingtone as the item position.
	 */
	private void setRingtoneWithPermission(int requestCode, int type) {
		// Stored so onRequestPermissionsResult, which only receives the code, can finish the same
		// request after the system prompt.
		permissionRequestCode = requestCode;
		pendingRingtoneType = type;

		// Explain why we need permission (if necessary).
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the confirm dialog explains first; Yes
			// issues the request with the stored code, No or cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio177959.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already held: the code is mapped to its RingtoneManager type and the work
			// starts at once, then the pending values are cleared.
			switch (requestCode) {
				case 1:
					setRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite;

		canWrite = true;

		// Before Android 6.0 there is no per-app write-settings grant, so the check counts as
		// passed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager;

		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager is treated as having a phone; a device that reports no phone
		// type cannot take a ringtone.
		return (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; a single Toast is reused so a fast series of
		// messages replaces the text instead of queueing.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int type) {
		// Stored so onActivityResult, on request code 50, can continue the same ringtone request
		// after the user returns from settings.
		permissionRequestCode = requestCode;
		pendingRingtoneType = type;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system page where the user allows this package to
								// modify system settings; the result arrives as request code 50.
								intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Applies the icon and text tint colors to the music controls.
	 *
	 * @param newColor The new tint color, or -1 to use the toolbar theme color.
	 */
	private void applyThemeColors(int newColor) {
		// Text and icon tints come either from the given colour or from the toolbar theme's text
		// colours.
		int toolbarThemeResId;
		Context toolbarColorId;
		ImageView playIcon, pauseIcon, prevIcon, nextIcon, shuffleIcon, repeatIcon;
		TextView trackTitle, timeText;

		// 0xffffffff is the int -1, the sentinel that means use the toolbar theme's primary text
		// colour; if no toolbar theme is set, activeTint keeps its previous value.
		if (newColor != 0xffffffff) {
			activeTint = newColor;
		} else {
			toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				toolbarColorId = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				activeTint = ThemeUtils.getPrimaryTextColor(toolbarColorId);
			}
		}

		// Inactive tint starts as the active one and is replaced by the toolbar theme's secondary
		// text colour, with activeTint handed in as that lookup's fallback.
		inactiveTint = activeTint;
		toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			toolbarColorId = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			inactiveTint = ThemeUtils.getSecondaryTextColor(toolbarColorId, activeTint);
		}

		playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}

		timeText = findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(activeTint);
		}

		prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		timeText = findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(activeTint);
		}
	}

	/**
	 * Sets or clears the shuffle mode and updates the shuffle indicator icon.
	 *
	 * @param shuffleMode The new shuffle mode.
	 * @param message Message to display or null for none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local playlist is the service's copy; this.playlist is the activity's, and both must
		// carry the mode because either may drive the next track.
		Playlist playlist;

		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;

			// Choosing SHUFFLE reorders immediately; switching back only changes the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					// When the service already holds the same order as the activity's list, it is
					// not shuffled a second time.
					if (!playlist.hasSameOrder(this.playlist)) {
						playlist.shuffle();
					}
				} else {
					playlist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Stored by enum name in the shared player preferences, where getShuffleMode reads
				// it back; commit writes synchronously before the toast appears.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Update the play and pause buttons based on the player state.
	 *
	 * @param isPlaying If true, the player is playing, otherwise it is paused.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playback is running and the service holds this activity's
		// playlist, so playback of another list leaves the play button here.
		isPlaying = (isPlaying && isCurrentPlaylistPlaying());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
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
	 * Determines if a stream URL differs from the last one whose 7.html could not be used.
	 *
	 * @param html The stream URL.
	 * @return Returns true if it is new, otherwise false.
	 */
	private boolean isNewHtml(String html) {
		// A null URL never counts as new; any other URL counts as new unless it equals
		// lastBadHtml.
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Sets the indicator icon and color to show the shuffle mode.
	 *
	 * @param shuffleMode The shuffle mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		int color;
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			// SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any
			// other value restore the plain shuffle icon with the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				case SHUFFLE:
					color = activeTint;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets or clears the repeat mode.
	 *
	 * @param repeatMode The new repeat mode.
	 * @param message Message to display or null for none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter and the activity's playlist through its
		// field, so the next track follows the new mode whichever side advances.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Persisted by enum name; getRepeatMode turns it back with valueOf.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat icon and color to show the repeat mode.
	 *
	 * @param repeatMode The repeat mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			// OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
			// in the active tint, and ALL_TRACKS the plain icon in the active tint.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeTint;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the ringtone on the device for a track.
	 *
	 * @param itemId The track index in the playlist.
	 * @param ringtoneType The ringtone type: RINGTONE, NOTIFICATION, or ALARM.
	 */
	private void setRingtone(int itemId, int ringtoneType) {
		AudioItem item;
		Intent service;

		// Requires mounted external storage, a valid index into this playlist and a non-live item;
		// an incoming-call ringtone additionally needs a phone.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				item = null;

				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}

				if (item != null) {
                    if(item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if((hasPhoneService()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // The file copy and system change run in SetRingtoneService, which gets
                        // the item, its playlist folder and the RingtoneManager type.
                        service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(service);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current time text.
	 *
	 * @param timeText The time to display.
	 */
	private void setCurrentTimeText(String timeText) {
		// Looked up once and cached; a missing view makes the call a no-op.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Ensures that the control panel state is initialized.
	 */
	private void refreshPlaybackControls() {
		int progress, duration;
		String timeText;

		// Found again on each call, because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Controls are live only when the service is bound and holds this playlist; otherwise
			// they fall back to a disabled, zeroed state.
			if ((audioService != null) && (isCurrentPlaylistPlaying())) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when no title view is cached or it shows the
					// no-track text, so status or error text already set is kept; playTrack clears
					// the view cache to force a rewrite.
					if ((trackTitleView == null) || (statusText == null)
							|| (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					progress = audioService.getPosition();
					// A position of -1 from the service shows as 0 and "0:00"; otherwise, for
					// example, 65000 is formatted by TimeFormat for the label.
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeText = TimeFormat.format(progress);
					} else {
						progress = 0;
						seekBar.setProgress(progress);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-per-second progressUpdater while audio plays; it stops
					// rescheduling itself once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the service holds this playlist; the time
				// label follows the drag whenever the service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Stops the paused-state blink and leaves the time visible.
				resetTimeBlink();

				// Rows are redrawn so they reflect that this playlist is not the one in the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Starts or resumes playback for a track.
	 *
	 * @param trackIndex The track index.
	 */
	private void playTrack(int trackIndex) {
		PlaylistAdapter adapter;
		AudioItem item;
		Intent service;

		if (playlist != null) {
			// The selection moves even when the service is not bound yet, so a later play uses
			// this index.
			playlist.setCurrentIndex(trackIndex);
		}

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = null;
		if (adapter != null) {
			// The item is taken from the adapter, so an index the adapter cannot resolve starts
			// nothing.
			item = adapter.getItem(trackIndex);
		}

		if (item != null) {
			if (audioService != null) {
				// The service is handed this playlist with startIndex 0 and auto-play off before
				// the play intent names the track.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				service = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				service.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);

				startService(service);

				// Clearing the cached title view makes the next refreshPlaybackControls rewrite
				// the title with the new track.
				trackTitleView = null;

				// If not yet bound, the same intent is used to bind and onServiceConnected
				// refreshes the controls; otherwise they refresh now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackControls();
				}
			}
		}
	}

	private void setTrackTitle(String status) {
		// statusText records the last title shown; it is saved as "StatusText" and compared with
		// the no-track string to decide when to overwrite or blank the title.
		statusText = status;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Gets the ringtone type label.
	 *
	 * @param ringtoneType The type: RINGTONE, NOTIFICATION, or ALARM.
	 * @return The ringtone type label.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelId;

		// Accepts only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(labelId);
	}

	/**
	 * Gets an event name for this activity.
	 *
	 * @return An event name for this activity.
	 */
	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expands the playlist data.
	 */
	private void expandPlaylist() {
		Intent service;
		Playlist.PlaylistExpander playlistExpander;

		// The manager receives an empty playlist template through its static slot and the resource
		// array ids through extras, then answers with PLAYLIST_EXPANDED or ERROR.
		service = new Intent("pro.holy.bible.king.james.Audio177959.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio177959_PlaylistManager.class);

		playlistExpander = new Playlist.PlaylistExpander(this);
		// The key and owner class identify this playlist, and the modes come from preferences so
		// the expanded list keeps the user's shuffle and repeat choices.
		playlistExpander.key = "Audio177959/playlist_513723_552196_177959";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio177959_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		service.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177959_track_files);
		service.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177959_track_titles);
		service.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177959_track_descriptions);
		service.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177959_track_types);
		service.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177959_playlist.json");
		// Asks the manager to write the expanded result to the JSON file itself, which is why the
		// EXPANDED handler does not call savePlaylist.
		service.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(service);

		// Shows progress until the receiver stops it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private void refreshList() {
		PlaylistAdapter adapter;
		SharedPreferences prefs;
		int listIndex;

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only receives the new playlist, so the list keeps
		// its layout manager and scroll state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio177959));
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the first fully visible row stored by saveListPosition in this activity's own
		// preferences; 0 when nothing was stored.
		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play waits for both the playlist and the bound service; if either is missing the
		// pending flags survive for onServiceConnected.
		if ((playlist != null) && (audioService != null)) {
			// An explicit track from the intent wins over autoPlayPending; it plays only when the
			// service is stopped or paused on another playlist, so current playback of this list
			// is not interrupted.
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| ((audioService.isPaused()) && (!currentPlaylist))) {
					playTrack(autoPlayTrack);
				}
				// Reset whether or not playback started, so a later refresh does not replay it.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| ((audioService.isPaused() && (!currentPlaylist)))) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPrefs() {
		// The preferences file name is fixed rather than derived from this class, so shuffle and
		// repeat choices are shared with any code using the same name.
		return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		SharedPreferences prefs;
		repeatMode = null;

		prefs = getPlayerPrefs();
		if (prefs != null) {
			// Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException for
			// a stored string that is not a RepeatMode name.
			String stateText = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(stateText);
		}

		// valueOf never returns null, so this fallback chain runs only when the preferences object
		// is null.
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;

		SharedPreferences prefs;
		shuffleMode = null;

		prefs = getPlayerPrefs();
		if (prefs != null) {
			// Defaults to SEQUENTIAL; an unknown stored name makes valueOf throw.
			String stateText = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(stateText);
		}

		// Reached only when the preferences object is null, since valueOf never yields null.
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

	private void saveListPosition() {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		int listIndex;

		if (layoutManager != null) {
			// -1 means no row is completely visible, such as an empty list, and is stored as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Player state and current index are stored with the scroll position whenever
					// a playlist exists.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Determines if the audio service holds this activity's playlist.
	 *
	 * @return True if the service's playlist is this playlist, false otherwise.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return ((audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Starts the progress indicator that marks the expanding/refresh operation.
	 */
	private void startRefreshAnimation() {
		boolean animate;

		animate = true;

		// If the refresh item exists its action view is expanded now; otherwise refreshAnimating
		// stays true so onCreateOptionsMenu can start it once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			animate = false;
		}

		refreshAnimating = animate;
	}

	/**
	 * Stops the refresh animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Removes any timed blink for the time text and makes it visible.
	 */
	private void resetTimeBlink() {
		// Stops the timer and forces the time visible, so a blink cycle that ended while hidden
		// does not leave the label invisible.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves the current playlist data using a background service.
	 */
	private void savePlaylist() {
		Intent service;

		service = new Intent("pro.holy.bible.king.james.Audio177959.PlaylistManager.action.SAVE",
				null, this, Audio177959_PlaylistManager.class);
		// The manager reads the playlist from its static slot, so setCurrentPlaylist must precede
		// startService.
		service.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177959_playlist.json");
		Audio177959_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track when possible.
	 *
	 * @param newPlaylist The newly loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		Playlist servicePlaylist;

		if ((audioService != null) && (newPlaylist != null)) {
			servicePlaylist = audioService.getPlaylist();

			// A service without a playlist simply takes the new one below.
			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service's list differs from the activity's and has another identity,
				// the service is playing something else and keeps its own list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept if the new list has the same item there;
					// otherwise the playing item is searched for by item, then by URI. Example:
					// index 4 plays X, a refresh inserts a track at the top, getItem(4) is not X,
					// and indexOf finds 5.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if ((playlistIndex == -1) || (!AudioItem.areSame(
							newPlaylist.getItem(playlistIndex),
							audioService.getCurrentItem()))) {
						AudioItem currentItem =
								audioService.getCurrentItem();
						playlistIndex = -1;

						if (currentItem != null) {
							playlistIndex = newPlaylist.indexOf(currentItem);

							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOfUri(currentItem
										.uri);
							}
						}
					}

					// If playing, then continue from the current track.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}

				// The new list inherits the service's playback state so rows show the right status
				// after the swap.
				newPlaylist.playerState =
						audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Blinks the current time text while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick inverts the label's visibility; it is started on Paused and stopped by
		// resetTimeBlink.
		public void run() {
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
	 * Updates the current time text every second while the audio is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself one second later only while the service reports playing.
		public void run() {
			int moveTo;
			String timeText;

			if (audioService != null) {
				if (seekBar != null) {
					moveTo = audioService.getPosition();
					if (moveTo != -1) {
						seekBar.setProgress(moveTo);
						timeText = TimeFormat.format(moveTo);
					} else {
						// A -1 position is passed through; SeekBar clamps it to its minimum while
						// the label shows "0:00".
						seekBar.setProgress(moveTo);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Receives and processes messages from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's replies for this playlist only, since the registered
		 * filter lists its actions.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean syncPlaylist;
			String action;
			Playlist newPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String status;
			PlaylistStatus statusValue;

			action = intent.getAction();

			if ("pro.holy.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service is bound
				// and either has no list or already held the old one, meaning it should follow the
				// reload.
				syncPlaylist = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSamePlaylist(playlist))));

				// Stored modes override whatever the file held, so the user's latest shuffle and
				// repeat choices survive a reload.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				newPlaylist = Audio177959_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded list back with the modes just applied.
					savePlaylist();

					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackControls();

					// A paused track of this playlist resumes blinking after the reload.
					if ((audioService != null) && (isCurrentPlaylistPlaying())) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

				return;
			} else if ("pro.holy.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The LOAD request could not provide a list, so the list is built by expanding the
				// resources instead.
				expandPlaylist();
				return;
			} else if ("pro.holy.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED but without saving, since the expand request
				// asked the manager to save; the progress animation is stopped here.
				syncPlaylist = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSamePlaylist(playlist))));

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				newPlaylist = Audio177959_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
				return;
			} else if ("pro.holy.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("pro.holy.bible.king.james.Audio177959.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
					// UI by stopping the refresh animation.
					statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Receives and processes messages from the set ringtone intent service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives and processes messages from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives and processes messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives the audio service's local broadcasts registered in onStart.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action, status, text;
			int mediaLength;
			AudioService.PlaybackState playbackState;

			action = intent.getAction();

			// Broadcasts about another playlist's playback never touch these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				status = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				mediaLength = intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
				// valueOf throws if STATE is missing or not a PlaybackState name.
				playbackState = AudioService.PlaybackState.valueOf(status);

				switch (playbackState) {
					case Playing:
						// Playing refreshes the whole control set, which updates the seek range
						// and restarts progressUpdater, and stops any blink.
						refreshPlaybackControls();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped zeroes the position and blanks the title unless it already shows the
					// no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						resetTimeBlink();

						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}

						break;
					// Preparing shows the now-playing text and the pause button ahead of actual
					// playback; it then falls into default, which does nothing.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						resetTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
					default:
						break;
				}

				// Each state change redraws the rows so their state matches the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Only moves the seek bar while it is cached; the position is in the same
					// units TimeFormat formats.
					mediaLength = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(mediaLength);

					setCurrentTimeText(TimeFormat.format(mediaLength));
				}
			} else if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				status = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");

				text = status;
				// Empty text becomes the no-track label; when the service is stopped, any other
				// current title is blanked instead of showing the new text.
				if ((status == null) || (status.length() == 0)) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			} else if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action)) {
				// Errors from the service replace the track title.
				status = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				if (status != null) {
					setTrackTitle(status);
				}
			}
		}
	}

	/**
	 * A task used to synchronize between the playlist and the local cache.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheServiceConnection before execute; the background thread reads the activity's
		 * playlist and services through it.
		 */
		Audio177959 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated;

			updated = false;

			// Work requires both the playlist and the bound cache service; with no audio service
			// only the file checks in the second loop run.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Queued downloads start only when Wi-Fi is connected at the time the task begins.
				boolean queuedEnabled = NetworkUtils.isWifiConnected();

				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// currentTrack is acted on only together with currentPlaylist, so its value
					// matters only when the service holds this playlist.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();

					// Stops early when onStop cancels the task.
					for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);

						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);

							if(activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A record marked downloaded is cleared when its file is gone, so
								// the list never offers a cached file that cannot be played.
								if (cacheItem.downloaded) {
									if (!((activity.audioCacheService != null)
											&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)
											&& (new File(activity.audioCacheService.getFilePath(uri)).exists()))) {
										updated = true;
										activity.audioCacheService.setItemDownloaded(uri, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((activity.audioCacheService != null)
											&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)
											&& (new File(activity.audioCacheService.getFilePath(uri)).exists())) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(
												uri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A queued, cacheable, non-live track begins downloading; a record
								// left as PLAYING or STREAMING for a track that is not the
								// service's current one is reset to STOPPED.
								if ((queuedEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable()
											&& !item.type.isLive()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING)) {
									if ((!currentPlaylist) || (!currentTrack)) {
										updated = true;
										activity.audioCacheService.setItemStatus(
												uri, CacheItem.CacheState.STOPPED);
									}
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if ((currentPlaylist) && (currentTrack)) {
								if (activity.audioService.isPlaying()) {
									AudioCacheService audioCacheService;
									CacheItem.CacheState cacheState;

									updated = true;
									if (activity.audioService.isStreaming()) {
										audioCacheService = activity.audioCacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										audioCacheService = activity.audioCacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									}

									audioCacheService.setItemStatus(uri, cacheState);
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flag and DOWNLOADED state are
					// reconciled with the files on disk.
					int trackCount = activity.playlist.size();

					for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);

						if (item != null) {
							String uri = item.uri;
							if(activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									if (!((activity.audioCacheService != null)
											&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)
											&& (new File(activity.audioCacheService.getFilePath(uri)).exists()))) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((activity.audioCacheService != null)
											&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)
											&& (new File(activity.audioCacheService.getFilePath(uri)).exists())) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(
												uri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated;

			updated = (Boolean) result;

			// Rows are redrawn on the main thread only when the task finished uncancelled and
			// changed at least one record.
			if (!isCancelled() && updated && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handles clicks on the play, pause, stop, previous, next, shuffle, and repeat buttons.
	 *
	 * @param buttonView The button that was pressed.
	 */
	@Override
	public void onClick(View buttonView) {
		int viewId;
		Playlist.RepeatMode repeatMode;

		if (buttonView != null) {
			viewId = buttonView.getId();

			// Play hands the service this playlist and names its current index, or 0 without a
			// playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent service = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					service.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					service.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
					startService(service);

					getEventName();
					getString(R.string.Audio177959_activity_title);

					Analytics.logEvent("Audio", "Play", "Audio177959");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(service);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(service);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this list it moves tracks itself; otherwise only the
				// local selection moves and rows are redrawn, without starting audio.
				if(isCurrentPlaylistPlaying()) {
					Intent service = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(service);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent service = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(service);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
				// playlist field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				repeatMode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				switch (repeatMode) {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		View scroll;

		super.onSaveInstanceState(outState);

		// The track being looked up is saved so a recreated activity knows a lookup was in
		// progress.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The description scroll offset is captured only while the info dialog is shown and its
		// view exists.
		if(showingTrackInfo && (trackInfoView != null)) {
			scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saved under "StartProgressWhenActionReady" so a recreated menu restarts a refresh
		// animation still in progress.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio177959_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
    protected final void applyColors(int backgroundColor, int colorActionBarIcons) {
        LinearLayout musicControls;

        // 0xFFFFFFFF means no background colour; only other values recolour the control bar.
        if (backgroundColor != 0xFFFFFFFF) {
            this.toolbarColor = backgroundColor;

            // Set music control background.
            musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

		// Set music control icon tint.
		applyThemeColors(colorActionBarIcons);
    }

	@Override
	public final void loadAds() {
		super.loadAds();

		findViewById(R.id.contentAdLayout);

		AdManager.load();
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ad display is gated by the shared helper with the key "none".
		return adGate.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		// Clicking a list item starts the track.
		playTrack(position);
		getEventName();
		getString(R.string.Audio177959_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio177959");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// With the feature flags as initialized, only the info and share entries are
				// added.
				if (ringtoneEnabled) {
					if (hasPhoneService()) {
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationEnabled) {
					menu.add(2, index, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, index, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, index, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
		Intent service;
		boolean handled;

		// The item id is the track index; -1 means the entry is not a track action and goes to the
		// superclass.
		int index = item.getItemId();

		if (index != -1) {
			handled = false;
			service = null;

			switch (item.getGroupId()) {
				// Ringtone requests first need the write-settings grant, then the storage
				// permission inside setRingtoneWithPermission; the same pattern serves groups 2
				// and 3.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLive();
							// The pending item is read by onPrepareDialog for dialog 3, which
							// starts the actual lookup.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						String trackLabel = null;

						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null) {
								trackLabel = buildTrackLabel(currentItem);
								// An empty label falls back to the display name looked up with
								// currentIndex.
								if (trackLabel.length() == 0) {
									trackLabel = getString(R.string.listening_to, DisplayNames.getName(this, currentIndex));
								}

								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
								service = sendIntent;
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (service != null) {
							startActivity(service);
						}

						service = null;
					}
					break;
				case 11:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLive())) {
							// Two request codes from RequestCodes.next keep the play and reload
							// PendingIntents from being merged with earlier ones.
							int requestId = RequestCodes.next();
							Playlist currentPlaylist;

							currentPlaylist = playlist;
							String title = audioItem.title;

							// The play intent carries index, playlist id, manager prefix, title
							// and a reload PendingIntent, so the service can find and start the
							// track once the download finishes.
							Intent playIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);

							playIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", index);
							playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}

							playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
									Audio177959_PlaylistManager.getPrefix());
							if ((title != null) && (!title.isEmpty())) {
								playIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
							}

							Intent loadIntent = Audio177959_PlaylistManager.createLoadIntent(this,
									"Audio177959_playlist.json");
							playIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent playAction = PendingIntent.getService(this, requestId, playIntent, 0);
							if (playAction != null) {
								// With the cache service bound the download starts directly;
								// otherwise a DOWNLOAD intent with auto-play carries the same
								// PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(
											audioItem.uri, false, true, playAction);
								} else {
									Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
									serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", playAction);
									startService(serviceIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							getEventName();
							getString(R.string.Audio177959_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio177959");
						}
					}
					break;
				case 14:
				case 15:
					// Groups 14 and 15 both start the chosen track.
					playTrack(index);
					getEventName();
					getString(R.string.Audio177959_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio177959");
					break;
				case 12:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						// Download without playback; live and non-cacheable items are skipped.
						if((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLive())) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case 13:
					if((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							break;
						}
					}
					break;
				case 16:
					if ((audioService != null) && (playlist != null)) {
						// Pause (16) and stop (17) act only on the row that is the service's
						// current track in this playlist; the intent is started after the switch.
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							service = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							service = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
						}
					}
					break;
				case 18:
					if ((audioService != null) && (playlist != null)) {
						// Rewind: the current track seeks to 0 and its stored progress resets; any
						// other row only has stored progress reset, which needs the cache service.
						if ((playlist.isSamePlaylist(audioService.getPlaylist()))
								&& (playlist.isCurrentIndex(index))) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(
										playlist.getUri(index), 0);
							}

							handled = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(index), 0);
							handled = true;
						}

						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null) {
							if (audioCacheService != null) {
								// Deletes the cached file directly when bound, otherwise via a
								// DELETE intent to the cache service.
								audioCacheService.deleteFile(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			if (service != null) {
				startService(service);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		ImageButton prevButton;
		ImageButton nextButton;
		ImageButton shuffleButton;
		ImageButton repeatButton;
		Intent intent;
		boolean showTrackInfo;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio177959_activity_title);

		ViewStub musicControls = findViewById(R.id.music_controls);
		if(musicControls != null) {
			// The stub is inflated into the shared control bar layout; a null result hides the
			// stub.
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			View inflated = musicControls.inflate();
			if(inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		prevButton = findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		nextButton = findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		shuffleButton = findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		repeatButton = findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must provide this view; refreshList, playTrack and the receivers use it
		// without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending lookup means the info dialog flow was in progress, which shortens
			// the playlist's allowed age below.
			showTrackInfo = (pendingTrackItem != null);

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


			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}

		intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreation does not restart
		// playback.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is requested through
		// LOAD and a fixed one is built straight from the resource arrays.
		if (!Audio177959_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio177959_track_types,R.array.Audio177959_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum saved-playlist age is 86,400,000 ms (24 hours), or 0 while a track info
				// dialog is being restored.
				long maxPlaylistAge = ((showingTrackInfo || showTrackInfo) ? 0
						: 86400000L);

				intent = new Intent("pro.holy.bible.king.james.Audio177959.PlaylistManager.action.LOAD", null, this, Audio177959_PlaylistManager.class);
				intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177959_playlist.json");
				intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

				startService(intent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio177959/playlist_513723_552196_177959";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio177959_track_files,
						R.array.Audio177959_track_titles,
						R.array.Audio177959_track_descriptions, R.array.Audio177959_track_types);
				loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.ownerClassName = this.getClass().getName();
				playlist = loadedExpander.build();

				refreshList();
			}
		} else {
			// A load already in progress, such as across rotation, is left running; only missing
			// flags are recomputed and the progress animation resumes if expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio177959_track_types,
						R.array.Audio177959_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio177959_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		// Determine the device's current rotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors for the toolbar theme's text colours.
		applyThemeColors(0xffffffff);
	}

    @Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.resume();
		}
	}

    @Override
    protected void onStart() {
		IntentFilter filter;

        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent binds and creates the service; serviceBinding blocks a second bind
		// until the connection arrives or onStop clears it.
		if (!serviceBound && (!serviceBinding)) {
			serviceBinding = true;
			Intent service = new Intent("pro.holy.bible.king.james.audio.action.START", null,
					this, AudioService.class);

			service.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service; the cache sync task starts once it is bound.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start and unregistered in onStop, so
		// null marks not registered.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("pro.holy.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("pro.holy.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("pro.holy.bible.king.james.Audio177959.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the disabled state until the service connects and refreshes again.
		refreshPlaybackControls();
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll row, player state and current track are stored on each pause.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are written on stop unless the manager is already saving.
		if(playlistExpandable && (!Audio177959_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

		// Cancelling stops the sync loop early; onPostExecute then skips the row refresh.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
            unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again, and blink and refresh
		// animation stop.
		trackTitleView = null;
		seekBar = null;

		resetTimeBlink();
		stopRefreshAnimation();
	}

	@Override
    protected void onDestroy() {
		// A lookup still running is cancelled so it does not open dialogs for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Back from the write-settings screen: a pending request continues to the
				// storage-permission step; if the grant is still missing the request is dropped.
				if (canWriteSettings()) {
					if ((permissionRequestCode != -1) && (pendingRingtoneType != -1)) {
						setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
					}
				} else {
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// pendingRingtoneType holds the track index saved before the prompt; codes 1 to 3
				// choose the ringtone type.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after any result, granted or not, so a stale request cannot be replayed.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Handles menu item selections.
	 *
	 * @param item The menu item that was selected.
	 * @return Return true to consume the selection, false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass());
					startService(service);
				}

				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();

				expandPlaylist();
				getEventName();
				getString(R.string.Audio177959_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio177959");
				Analytics.logEvent("Audio", "Refresh", null);

				handled = true;
				break;
			case R.id.share:
				String trackLabel = "";

				// Sharing prefers the service's now-playing text plus the URI of a shareable
				// current item; otherwise it labels this playlist's current item.
				if ((audioService != null) && (audioService.hasTrack())) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0)
							&& (!trackTitle.equals(getString(R.string.no_track)))) {
						trackLabel = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (trackLabel.length() > 0) {
								trackLabel += " ";
							}

							trackLabel += currentItem.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					trackLabel = buildTrackLabel(currentItem);
				}

				if (trackLabel.length() == 0) {
					trackLabel = getString(R.string.listening_to, DisplayNames.getName(this, currentIndex));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
				startActivity(sendIntent);

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			// The shuffle entries leave handled false, so the selection also reaches the
			// superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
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
		} else {
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		int itemId;
		SubMenu subMenu;
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				// Checks the submenu entry that matches the stored mode; unknown shuffle values
				// count as on, unknown repeat values as off.
				shuffleMode = getShuffleMode();
				switch (shuffleMode) {
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
					default:
						itemId = R.id.shuffle_mode_on;
						break;
				}

				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is pinned to the action bar with its icon; otherwise it is removed
		// from the menu.
		if (shareMenuEnabled) {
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

		// The refresh entry is kept only for expandable playlists, and an animation requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Creates the track info dialog (2) and the loading dialog (3).
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog;

		switch (which) {
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the loading dialog cancels a running lookup and removes the dialog so
				// it is rebuilt next time.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}

		return dialog;
	}

	/**
	 * Customizes/initializes the dialog just before it is displayed.
	 *
	 * @param which The dialog identifier.
	 * @param dlg The dialog to initialize.
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dlg) {
		super.onPrepareDialog(which, dlg);

		switch (which) {
			case 2:
				// Each section's heading, line and text show only when its field is non-empty and
				// are hidden otherwise.
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the restored text is laid
								// out.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				if (pendingTrackItem != null) {
					final AudioItem trackItem = pendingTrackItem;

					// Live streams use StreamInfoTask unless their URL is the last one that
					// returned nothing, in which case empty metadata is shown at once.
					if (trackItem.type.isLive()) {
						if (isNewHtml(trackItem.uri)) {
							StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
								public void onResult(StreamMetadata result) {
									StreamMetadata metadata;

									metadata = result;

									// An empty result marks the URL as bad; a real result clears
									// the mark.
									if ((metadata == null) || (metadata == StreamMetadata.empty())) {
										lastBadHtml = trackItem.uri;
									} else {
										lastBadHtml = null;
									}

									showTrackInfo(trackItem, metadata);
								}

								public void onTaskFailed(AsyncTask task, Object params) {
									removeDialog(3);

									pendingTrackItem = null;
									trackInfoTask = null;
								}
							};

							pendingTrackItem = trackItem;
							StreamInfoTask htmlTask = new StreamInfoTask(listener);
							trackInfoTask = htmlTask;
							htmlTask.execute(new String[]{trackItem.uri});
						} else {
							showTrackInfo(trackItem, StreamMetadata.empty());
						}
					} else {
						pendingTrackItem = trackItem;

						TrackInfoListener listener = new TrackInfoListener() {
							public void onTrackInfo(TrackMetadata result) {
								new Audio177959TrackInfoListener(Audio177959.this, trackItem).onTrackInfo(result);
							}

							public void onTaskFailed(AsyncTask task, Object params) {
								removeDialog(3);

								pendingTrackItem = null;
								trackInfoTask = null;
							}
						};

						// Asset tracks are opened from the playlist folder when one is set,
						// otherwise from the asset root.
						if (trackItem.isAsset()) {
							TrackInfoTask assetTask = new TrackInfoTask(listener);
							trackInfoTask = assetTask;

							try {
								String trackId = trackItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + trackId : trackId;

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							TrackInfoTask streamTask = new TrackInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{trackItem.uri});
						}
					}
				} else {
					// With no pending item the loading dialog is removed and the failure is logged
					// to analytics.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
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

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through a reference that is read immediately on
			// connect.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			refreshPlaybackControls();

			// Paused playback of this playlist restarts the blink after reconnecting.
			if ((audioService != null) && (isCurrentPlaylistPlaying())) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist currentPlaylist;

				currentPlaylist = audioService.getPlaylist();

				// An empty service takes this playlist; a service already holding the same
				// playlist keeps its instance, which the activity and adapter adopt so both share
				// one index and state.
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
						}
					}
				}

				// Deferred auto-play runs here when refreshList ran before the service was bound.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheServiceBound = true;

			// The service switches to the shared cache file, then merges this activity's own file,
			// before the sync task reads any records.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio177959_cache.dat");
			// Each connection starts a fresh sync task; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio177959.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;

			playbackLoader = null;
		}
	};
}
