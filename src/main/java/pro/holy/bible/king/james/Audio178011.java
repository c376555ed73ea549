/*
 * Runs a playlist screen for audio tracks: it builds or loads a playlist, shows it in a
 * RecyclerView, drives an AudioService for playback and lets an AudioCacheService track downloaded
 * files. onStart binds both services and registers the local broadcast receivers; onStop saves an
 * expandable playlist, cancels the cache sync, unbinds and unregisters, so each start is paired
 * with a stop. The playlist comes either straight from resource arrays or through the playlist
 * manager service's LOAD and EXPAND actions, whose results return as broadcasts handled by
 * PlaylistManagerReceiver. Service broadcasts and a one-second polling runnable keep the seek bar,
 * time labels, title and play/pause buttons current. Context-menu group ids select per-track
 * actions such as ringtones, sharing, downloads and a track info dialog filled by background
 * tasks, while the activity playlist, audioService and the stored shuffle and repeat modes are the
 * state most methods share.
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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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

public class Audio178011 extends AndromoActivity implements
                                                 PlaylistAdapter.ContextMenuListener,
                                                 PlaylistAdapter.ItemClickListener, View.OnClickListener {
	
	private static boolean flagEnabled = true;

	/**
	 * Supplies the class names read from the activity_000_classes string array resource; the base
	 * activity decides what to do with them.
	 */
	@Override
	public String[] getActivityClasses()
	{
		
		String[] moreLaunchPaths = this.getResources().getStringArray(R.array.activity_000_classes);

		return moreLaunchPaths;
	}

	/**
	 * Background colour for the music_controls bar, set only when applyColors(int, int) receives a
	 * colour other than white.
	 */
	private int backgroundColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in the instance state and compared with the no_track string when deciding whether to
	 * blank the title.
	 */
	private String statusText;
	/**
	 * The three receivers are created and registered in onStart only while null, and unregistered
	 * and nulled in onStop, so a second onStart without an onStop does not register a duplicate.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created and executed each time the cache service connects, and cancelled and dropped in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Values shown by the track info dialog; the showTrackInfo method and the nested listener
	 * classes fill them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while dialog 3 waits for a result, and a
	 * restored non-null value makes onCreate request the playlist with a maximum age of 0.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Background fetch behind dialog 3; cancelled when that dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream URI by isNewBadHtml; volatile so a value written by a listener
	 * callback on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources must be expanded through the playlist manager; it decides
	 * whether onStop saves the playlist file and whether onRestart resumes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, setupAdapter or onServiceConnected plays index 0 once and then clears it;
	 * onCreate sets it to false.
	 */
	private boolean autoPlayFirst;
	private boolean retaining;
	
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, present only when needRefreshAction keeps it in the menu; null means
	 * showRefreshing must defer through startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshing runs before the options menu exists, so onCreateOptionsMenu expands
	 * the refresh item once it is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action belongs in the menu; true for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its button or cancel,
	 * and it makes onCreate ask for the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by the adapter; it may be replaced by the loaded playlist from the manager or
	 * by the service's own instance when both name the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Yes and No share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers dismissal by back or touch outside.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.yes, onClickListener)
		.setNegativeButton(android.R.string.no, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create().show();
	}

	/**
	 * Called with the result of a stream metadata fetch; the task fields are cleared at once,
	 * while dialog work is posted to the handler built with the activity, so it runs on that
	 * thread whichever thread delivered the result.
	 */
	private void showTrackInfo(AudioItem audioItem, StreamMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// Removes the progress dialog before the info dialog replaces it.
					removeDialog(3);

					trackInfoTitle = "";
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = "";
					trackInfoDescription = "";

					// The empty sentinel is compared by reference and treated like null, so
					// onPrepareDialog can pass StreamMetadata.empty() to show only the title and
					// description.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String newline = System.getProperty("line.separator");

						// With item title "Morning" and song title "Song A", the title becomes
						// "Morning", two line separators, then "Song A"; with an empty song title
						// only "Morning" is used.
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle(); 
						else
							trackInfoTitle = audioItem.title;

						StringBuilder s = new StringBuilder();
						// A non-zero status selects the online string; each following line formats
						// listener counts and the bitrate from the metadata into one multi-line
						// text.
						s.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
						s.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline);
						s.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
						s.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
						s.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = s.toString();
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the item URI differs from
					// lastBadHtml.
					Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}

			});
		}
	}
	
	/**
	 * SEQUENTIAL resets the drawable and tints it inactive, SHUFFLE keeps the current drawable and
	 * tints it active, and any other mode is tinted inactive and returns before the shared tint
	 * line.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

		int color = -1;
		
		if (shuffleIcon != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to both the activity playlist and the service playlist, refreshes the icon,
	 * stores the mode under PLAYLIST_MODE where getShuffleMode reads it, and toasts only a
	 * non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		Playlist servicePlaylist = null;

		if (playlist != null)
		{
			// Turning shuffle on reorders the activity playlist immediately; switching to
			// SEQUENTIAL only changes the mode.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist != null)
				{
					// When the service already holds the same order as the activity playlist, it
					// is left unshuffled so both keep one order; otherwise it is shuffled on its
					// own.
					if (!servicePlaylist.hasSameOrder(playlist))
						servicePlaylist.shuffle();
				}
				else
					servicePlaylist.shuffle();
		}

		updateShuffleIcon(mode);

		// commit writes synchronously, so getShuffleMode called right after this sees the new
		// value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Chooses the repeat or repeat-one drawable by mode and tints it with activeColor or
	 * inactiveColor; an unknown mode returns after an inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
	    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		int color = -1;
		
	    if (repeatIcon != null)
	    {
		    switch (mode) {
		    	case OFF:
			        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		color = inactiveColor;
		    		break;
		        case ONE_TRACK:
			        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    		color = activeColor;
		    		break;
		        case ALL_TRACKS:
			        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		    		color = activeColor;
		    		break;
		    	default:
			        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    		return;
		    }
		    
    		repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	    }
	}

	/**
	 * Pushes the mode to the service first, then to the activity playlist, then persists it under
	 * REPEAT_MODE, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Pause is shown only when playback is on and the service holds this activity's playlist; in
	 * every other case Play is shown, so another screen's playback never shows Pause here.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only for a non-null value that differs from lastBadHtml; null returns false.
	 */
	private boolean isNewBadHtml(String content)
	{
		return content != null && !content.equals(lastBadHtml);
	}

	/**
	 * Builds "title (artist, album, year)" leaving out empty parts, appends the URI for shareable
	 * items, falls back to the bare URI when the title is empty, and always wraps the text in the
	 * listening_to string.
	 */
	private String getTrackDisplayText(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of artist, album or year is
				// present; title "Track" with none of them stays "Track".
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

				// For a shareable item the URI follows the title after a space, for example "Track
				// (A) " followed by the URI.
				text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else
			{
				// Without a title the URI is used alone; with neither, the text stays empty and
				// the result is only the listening_to wording.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					text = audioItem.uri;
			}
		}

		// The empty-text case still returns a non-empty string whenever the listening_to format
		// has text of its own.
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Remember which ringtone action and track are waiting on a permission step; -1 means none,
	 * and every finishing path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * The ringtone type 1, 2 or 3 also serves as the permission request code, so
	 * onRequestPermissionsResult can map the reply back to ringtone, notification or alarm.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex)
	{
		// Stored before asking so the answer, delivered later to another callback, still knows
		// which track to use.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests a rationale, a Yes/No dialog comes first; No or cancel
			// drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRingtoneType holds the same value as ringtoneType
									// here, so the request code matches the case labels in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Audio178011.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			// Permission already granted: act at once, mapping 1, 2 and 3 to the RingtoneManager
			// ringtone, notification and alarm types; any other value does nothing.
			switch (ringtoneType)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared here because no permission callback will follow on this path.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private Toast toast = null;

	/**
	 * Reuses one Toast so quick repeated taps replace the text instead of queueing several toasts;
	 * null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package with request code 50;
	 * onActivityResult resumes with the storage step only if the setting was granted and the
	 * pending values are still set.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:pro.holy.bible.king.james"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Looks the label up once and caches it; onStop does not clear this cached view.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Both colours start as white with the alpha byte masked to 0xDF, and applyColors replaces
	 * them from the theme or from the supplied colour.
	 */
	private int activeColor = Color.WHITE & 0xDFFFFFFF;
	private int inactiveColor = Color.WHITE & 0xDFFFFFFF;
	
	/**
	 * Resolves activeColor and inactiveColor and tints the play, pause, previous and next buttons,
	 * the title and both time labels with the active colour, and the shuffle and repeat icons with
	 * the inactive one.
	 */
	private void applyColors(int color)
	{
		// White means "use the theme": the toolbar theme's primary text colour is taken when the
		// attribute resolves, otherwise activeColor keeps its previous value.
		if (color == Color.WHITE)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			
			if (themeId != 0)
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
		{
			activeColor = color;
		}
		
		// inactiveColor equals activeColor unless the toolbar theme resolves, in which case its
		// secondary text colour is derived from activeColor.
		inactiveColor = activeColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// These tints are later overridden by updateShuffleIcon and updateRepeatIcon, which pick
		// active or inactive by the current mode.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Hands the chosen track to SetRingtoneService after checking that external storage is
	 * mounted, the index is valid, the track is not a live stream, and, for the ringtone type,
	 * that the device has telephony; each failed check shows a long toast instead.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem audioItem = null;
			
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				
				if (audioItem != null)
				{
					// ringtoneType must be one of the three RingtoneManager types, because
					// getRingtoneTypeName throws for any other value.
					if (audioItem.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the playlist folder and the ringtone type as
					// extras; the outcome is not awaited here.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("pro.holy.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Views cached on first lookup; onStop clears trackTitleView and seekBar so they are found
	 * again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkOn;
	/**
	 * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
	 * track info callbacks rely on it.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips visibility, so the current time blinks while paused;
				// resetTrackTitleBlink stops the timer and forces the label visible.
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});
	
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
			
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Selects the track in the activity playlist, then, only if the adapter has an item at that
	 * index and the service is known, gives the playlist to the service and sends its play action
	 * with TRACK_INDEX.
	 */
	private void playTrack(int trackIndex)
	{
		// recyclerView must already be set by onCreate, since its adapter is read without a null
		// check.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem selectedAlternate = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
			selectedAlternate = adapter.getItem(trackIndex);

		if (selectedAlternate != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// Auto-play is disabled first so the service plays only the index sent in the
				// intent.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackIndex);

				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar reload the
				// now-playing text.
				trackTitleView = null;
				// If the service is not bound yet, binding is started and onServiceConnected
				// refreshes the UI; otherwise the seek bar is refreshed now.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);			
				}
				else
					updateSeekBar();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches the
	 * saved instance state.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
			
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId = 0;
		
		switch (type)
		{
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Starts a fresh expansion of the resource-defined playlist: an empty playlist carrying the
	 * key, stored modes and owner class is set as the manager's current playlist, then EXPAND is
	 * sent with the resource array ids and the file name.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("pro.holy.bible.king.james.Audio178011.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178011_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.key = "Audio178011/playlist_513723_552196_178011";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		// The manager's current playlist is set before the EXPAND intent starts, so the expansion
		// starts from this empty playlist.
		Audio178011_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178011_track_files);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178011_track_titles);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178011_track_descriptions);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178011_track_types);

		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178011_playlist.json");
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylistFile.
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		// The refresh indicator stays expanded until a PLAYLIST_EXPANDED or ERROR_EXPANDING
		// broadcast calls hideRefreshing.
		showRefreshing();
	}

	/**
	 * Receives AudioService broadcasts and updates the controls; every broadcast is ignored unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Without this gate, playback started from another playlist would move this screen's
			// seek bar and title.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("pro.holy.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("pro.holy.bible.king.james.extra.STATE");
				intent.getIntExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

				// The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for null or any other string.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						resetTrackTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Stopped resets the seek bar and time, shows Play, stops the blink, and
					// blanks the title unless it already shows the no_track string.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						resetTrackTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayButtons(true);
						resetTrackTitleBlink();
						break;
					// Paused shows Play and starts blinking the current time; Playing and
					// Preparing stop the blink.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				
				// Every state change redraws the list so rows can show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			// Position updates apply only when the seek bar is already cached; the position is in
			// the same units as getDuration and TimeFormat.
			if ("pro.holy.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("pro.holy.bible.king.james.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				
				return;
			}

			if ("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("pro.holy.bible.king.james.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is replaced by "" while the service
				// is stopped and the title does not already show no_track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							text = "";
				setTrackTitle(text);
				return;
			}

			if ("pro.holy.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			
			if ("pro.holy.bible.king.james.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);

				return;
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}
			
			if ("pro.holy.bible.king.james.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Nothing happens without a bound service or a loaded playlist; with no service playlist
		// the loaded one is handed over without carrying a position.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist does not match, its position is carried over only if
				// it is the same playlist; a different playlist makes the method return before
				// setPlaylist, leaving the service untouched.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;

					// The service's index is kept only when the loaded item at that index is the
					// service's current item; otherwise the item is searched by identity, then by
					// URI.
					int newIndex = servicePlaylist.getCurrentIndex();

					// Example: if the loaded list gained a track at the front, service index 3 now
					// holds another item, and indexOf finds the playing item at 4.
					if (newIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem servicePlaylistAudioItem = audioService.getCurrentItem();
						if (servicePlaylistAudioItem != null)
						{
							newIndex = loadedPlaylist.indexOf(servicePlaylistAudioItem);
							if (newIndex == -1)
								newIndex = loadedPlaylist.indexOfUri(servicePlaylistAudioItem.uri);
						}
						else
						{
							newIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(newIndex))
						loadedPlaylist.setCurrentIndex(newIndex);
				}
				// The loaded playlist takes over the service's playback state so its rows show
				// what is playing.
				loadedPlaylist.playerState = audioService.getState();
			}

			// startIndex is reset to 0 after each hand-over, as everywhere the service gets a new
			// playlist here.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Handles the playlist manager's LOAD, EXPAND, SAVE and ERROR results and installs each loaded
	 * playlist into the adapter and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("pro.holy.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the activity playlist is replaced: true when the service has no
				// playlist or holds the same playlist as the old one.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored modes override whatever modes the loaded file carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio178011_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Writes the loaded playlist back through the manager's SAVE action.
					savePlaylistFile();
					// The service gets the new playlist object again even after
					// syncServicePlaylist returned early.
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null)
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
									blinkTimer.start();
							}
						}
				}
				return;
			}
			
			// A failed load falls back to a full expansion, which also shows the refresh
			// indicator.
			if ("pro.holy.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
				return;
			}

			// Same installation as PLAYLIST_LOADED without the save step, and it always hides the
			// refresh indicator, even when no playlist is available.
			if ("pro.holy.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio178011_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a playlist arrived, so the indicator does not stay stuck
				// after an empty expansion.
				hideRefreshing();
				return;
			}
			
			if ("pro.holy.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			
			// Only ERROR_EXPANDING hides the refresh indicator; load and save errors are ignored.
			if ("pro.holy.bible.king.james.Audio178011.PlaylistManager.broadcast.ERROR".equals(action))
			{
		        String status = intent.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS");
		        
		        if (status != null)
		        {
		        	// The status must be a PlaylistStatus constant name; valueOf throws otherwise.
		        	switch (PlaylistStatus.valueOf(status))
		        	{
		        		case ERROR_LOADING:
		        		case ERROR_SAVING:
		        			return;
		        		case ERROR_EXPANDING:
	        				hideRefreshing();
		        			return;
		        		default:
		        			return;
		        	}
		        }
	
				return;
			}
		}
	}

	/**
	 * Named preferences shared by the shuffle and repeat settings; savePosition and setupAdapter
	 * use the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("pro.holy.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads REPEAT_MODE, defaulting to OFF; the playlist, service and OFF fallbacks apply only
	 * when no preferences object is returned. A stored value that is not a RepeatMode name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		// Fallback order is the activity playlist, then the service, then OFF.
		if (result == null)
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		
		return result;
	}

	/**
	 * Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default and final
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (result == null)
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		
		return result;
	}

	/**
	 * Stores the first fully visible row, with player state and current track when a playlist
	 * exists, in the activity's private preferences; setupAdapter scrolls back to that row.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int listIndex = 0;
			
			// -1 comes back when no row is completely visible, for example in an empty list, and
			// is stored as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == -1)
				listIndex = 0;
			
			// commit is synchronous, so the values are written before onPause returns.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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
	
	/**
	 * True only when both the service and the playlist exist and the service holds this same
	 * playlist; most controls use it to tell this screen's playback from another.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so true is returned; from API
	 * 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return android.provider.Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * PHONE_TYPE_NONE means no telephony; when no TelephonyManager is returned the device is
	 * assumed to have telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (manager != null)
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			return true;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise sets a flag that
	 * onCreateOptionsMenu checks to expand it later.
	 */
	private void showRefreshing()
	{
        if (refreshItem != null)
        {
    		MenuItemCompat.expandActionView(refreshItem);
        	startProgressWhenReady = false;
        }
        else
        {
        	startProgressWhenReady = true;
        }
	}

	/**
	 * Collapses the indicator and clears the deferred request so a later menu creation does not
	 * expand it again.
	 */
	private void hideRefreshing()
	{
        if (refreshItem != null)
        	MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
	}

	/**
	 * Re-reads every playback value from the service into the seek bar, labels and buttons, or
	 * disables the seek bar and shows no_track when the service is not playing this playlist.
	 */
	private void updateSeekBar()
	{
		// Looked up on each call, because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The seek bar max is set to the service's duration, so progress and duration share
			// units.
			if (audioService != null && (isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded when the view was dropped, no text was set, or the
					// no_track text is showing.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					// -1 is treated as "no position" and shown as 0:00; the same applies to a
					// duration of -1.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
						setTotalTime(TimeFormat.format(duration));
					else
						setTotalTime("0:00");

					// Starts the one-second polling in progressRunnable, which keeps re-posting
					// itself while playback continues.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call; only changes made by the user reach the
				// service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// fromUser filters out progress set from broadcasts and polling, which
							// would otherwise seek the service to where it already is.
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormat.format(progress));
							}
						}
		
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
		
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
		
					});
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTrackTitleBlink();
				
				// The list is redrawn so rows stop showing a playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Creates the adapter once, later only swaps its playlist, restores the saved scroll row and
	 * then performs a pending auto-play; does nothing before the RecyclerView exists.
	 */
	private void setupAdapter()
	{
	    if (recyclerView == null)
	    {
	    	return;
	    }
	    
	    // The activity passes itself as context and as both listeners, so clicks reach onItemClick
	    // and onCreateItemContextMenu.
	    if (recyclerView.getAdapter() == null)
	    	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178011));
	    else
	    {
	    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    	
	    	if (adapter != null)
	    		adapter.setPlaylist(playlist);
	    }

    	// The row saved by savePosition is restored, defaulting to 0.
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		int listIndex = prefs.getInt("listIndex", 0);
    		
    		if (layoutManager != null)
    			layoutManager.scrollToPosition(listIndex);
    	}

		if (playlist != null && audioService != null)
		{
			// An AutoPlayTrack index from the launch intent wins over autoPlayFirst; either plays
			// only if the service is stopped, or paused on another playlist.
			if (autoPlayTrack >= 0)
			{
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback the user paused on this same playlist is not restarted by auto-play.
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing was played, so auto-play is tried at most once here.
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else
				if (autoPlayFirst)
				{
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
					{
						playTrack(0);
					}
					autoPlayFirst = false;
				}
		}
	}

	/**
	 * Asks the playlist manager to save the activity playlist to the JSON file.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("pro.holy.bible.king.james.Audio178011.PlaylistManager.action.SAVE", null, this, Audio178011_PlaylistManager.class);
		intent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178011_playlist.json");
		// The playlist is set on the manager before the SAVE intent starts.
		Audio178011_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Polls the service position each second while it is playing; the loop ends once playback
	 * stops, the service is gone, or onStop has dropped the seek bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The next poll is posted only while the service reports playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Stops blinking and forces the current time visible; does nothing before the time label has
	 * been looked up.
	 */
	private void resetTrackTitleBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Set in onServiceConnected and cleared in onDestroy; many methods check it for null before
	 * sending intents.
	 */
	private AudioService audioService;
	/**
	 * True between cacheConnection connecting and onStop or a disconnect; prevents onStart from
	 * binding the cache service twice.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheRequest cacheRequest;
    /**
     * Stays -1 in this code and is passed to DisplayNames.getName as the fallback share text.
     */
    int lastTrackIndex = -1;

    /**
     * Reconciles cache entries of every playlist track with the files on disk and the current
     * playback state, returning Boolean.TRUE when any entry changed so onPostExecute redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
    	/**
    	 * Must be set before execute; doInBackground reads the activity's fields from the worker
    	 * thread.
    	 */
    	Audio178011 audio;

		@Override
		protected Object doInBackground(Object... params)
		{
			// Any changed entry sets this to true; it is boxed into a Boolean at the end.
			boolean result = false;

			if (audio.playlist != null && audio.audioCacheService != null)
			{
				// Wi-Fi is checked once per run, not for each track.
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				CacheItem cacheItem;
				int start, end;
				String pathName;
				boolean isCurrent = false;
				AudioItem currentAudioItem = AudioItem.empty();
				
				if (audio.audioService != null)
				{
					// The current item is consulted only when the service plays this playlist;
					// otherwise the AudioItem.empty() placeholder matches nothing.
					isCurrent = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					if (isCurrent)
						currentAudioItem = audio.audioService.getCurrentItem();
					start = 0;
					end = audio.playlist.size();
					boolean playerIsCurrent = false;
					// Each track is checked in playlist order and the loop stops early on
					// cancellation.
					for (int index = start; index < end; index++)
					{
						if (isCancelled())
							break;
						
						AudioItem audioItem = audio.playlist.getItem(index);
						
						if (audioItem != null)
						{
							CacheItem.CacheState state;
							// playerIsCurrent marks the single row matching the service's current
							// item.
							playerIsCurrent = isCurrent && (audioItem.isSameAs(currentAudioItem));

							pathName = audioItem.uri;
	
							if (audio.audioCacheService.hasEntry(pathName))
							{
								cacheItem = audio.audioCacheService.getItem(pathName);
	
								// A "downloaded" flag holds only while the cached file still
								// exists. Otherwise the flag is cleared.
								if (cacheItem.downloaded)
								{
									boolean validAudioDownload = audio.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getFilePath(pathName)).exists();
									
									if (!validAudioDownload)
									{
										audio.audioCacheService.setItemDownloaded(pathName, false);
										result = true;
									}
								}
								else
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean validAudioDownload = audio.audioCacheService != null &&
												cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getFilePath(pathName)).exists();
										
										if (validAudioDownload)
										{
											audio.audioCacheService.setItemDownloaded(pathName, true);
											result = true;
										}
										else
										{
											audio.audioCacheService.setItemStatus(pathName, CacheItem.CacheState.NONE);
											result = true;
										}
									}
	
								state = cacheItem.state;
	
								// On Wi-Fi, queued items start only if they are downloadable
								// and not live streams.
								if (wifiConnected && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLive())
									{
										audio.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Any PLAYING or STREAMING entry that is not the service's
									// current track is marked STOPPED.
									if (!isCurrent || !playerIsCurrent)
									{
										audio.audioCacheService.setItemStatus(pathName, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
	
							// The current track then gets its live state: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// entry as is.
							if (isCurrent)
							{
								if (playerIsCurrent)
								{
									if (audio.audioService.isPlaying())
									{
										if (audio.audioService.isStreaming())
										{
											state = CacheItem.CacheState.STREAMING;
										}
										else
										{
											state = CacheItem.CacheState.PLAYING;
										}
										audio.audioCacheService.setItemStatus(pathName, state);
										result = true;
									}
									else if (audio.audioService.isPaused())
									{
										audio.audioCacheService.setItemStatus(pathName, CacheItem.CacheState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; queued downloads and
					// playing states are left alone.
					start = 0;
					end = audio.playlist.size();
					for (int index = start; index < end; index++)
					{
						if (isCancelled())
							break;
						
						AudioItem audioItem = audio.playlist.getItem(index);
						
						if (audioItem != null)
						{
							pathName = audioItem.uri;
	
							if (audio.audioCacheService.hasEntry(pathName))
							{
								cacheItem = audio.audioCacheService.getItem(pathName);
	
								if (cacheItem.downloaded)
								{
									boolean validAudioDownload = audio.audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getFilePath(pathName)).exists();
									
									if (!validAudioDownload)
									{
										audio.audioCacheService.setItemDownloaded(pathName, false);
										result = true;
									}
								}
								else
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean validAudioDownload = audio.audioCacheService != null &&
												cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audio.audioCacheService.getFilePath(pathName)).exists();
										
										if (validAudioDownload)
										{
											audio.audioCacheService.setItemDownloaded(pathName, true);
											result = true;
										}
										else
										{
											audio.audioCacheService.setItemStatus(pathName, CacheItem.CacheState.NONE);
											result = true;
										}
									}
							}
						}
					}
				}
			}
			else if (audio.playlist != null)
			{
				AudioCacheService service = audio.audioCacheService;
			}

			return new Boolean(result);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object param)
		{
			Boolean result = (Boolean) param;
			
			// A cancelled task skips the redraw, since onStop may have run.
			if (isCancelled())
				return;
			
			// Unboxing assumes doInBackground returned a non-null Boolean, which it does on every
			// path.
			if (result && audio.recyclerView != null)
			{
		    	RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
		    	if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
    }
	
	/**
	 * serviceBinding is set before bindService so onStart does not bind again while a connection
	 * is pending; serviceBound becomes true on connect, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * Connection to AudioService; once connected the UI is synchronised with the service and the
	 * playlist is shared or handed over.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			// The service instance is taken from the binder's serviceRef, so only a ServiceBinder
			// can be received here.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			
			serviceBound = true;

			// The controls are refreshed before playlists are compared, using whatever playlist
			// the service holds now.
			updateSeekBar();

			if (audioService != null)
				if (isPlayingCurrentPlaylist())
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
			
			// Playlist exchange runs only when this screen already has a playlist.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A non-empty service playlist with the same identity is adopted, so this screen
				// and the service share one object; an empty or missing service playlist is
				// replaced with the activity's.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// After adoption, next and previous presses while stopped move the same
						// object the service plays from.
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
					// Here the service gets the activity playlist even when it was playing another
					// one, as long as that one was empty.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// Unlike setupAdapter, this path plays the requested track without checking the
				// service state.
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
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; each connect starts a new CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			// The cache service is taken from the binder's serviceRef and used directly on this
			// thread.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();

			cacheBound = true;

			// The shared cache file is selected first, then this screen's cache file is merged
			// into it, and only then does the sync task read entries.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio178011_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.audio = Audio178011.this;
			cacheSyncTask.execute();
		}

		// Clearing cacheBound lets the next onStart bind again.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheRequest = null;
		}
	};
	
    /**
     * A non-white colour also paints the music_controls bar; the foreground colour then goes
     * through applyColors, where white means the theme colours.
     */
    @Override
    protected void applyColors(int color, int foregroundColor)
    {
		if (color != Color.WHITE)
		{
			backgroundColor = color;
		
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(backgroundColor);
		}

		applyColors(foregroundColor);
    }

	/**
	 * Encodes the action in the group id and the track position in the item id, which
	 * onContextItemSelected decodes; invalid positions get no menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens the track info dialog for the row.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option also requires telephony, matching the check in setAsRingtone.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Plays the tapped row and logs a Play event.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getString(R.string.Audio178011_activity_title);

		Analytics.logEvent("Audio", "Play", "Audio178011");
	}

	@Override
	protected String getActivityType()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Audio178011_activity_title);
	}

	/**
	 * Ads depend on the helper's answer for the "none" key.
	 */
	@Override
	protected boolean shouldShowAds()
	{
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout()
	{
        setContentView(R.layout.audio_main);
	}
	
	@Override
	public void loadAds()
	{
		super.loadAds();
		
		findViewById(R.id.contentAdLayout);

		AdManager.load();
	}
	
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

	/**
	 * Request code 50 comes back from the write-settings screen; other codes go only to the base
	 * class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// If the setting is now granted and a request is still pending, the flow continues
			// with the storage permission step.
			case 50:
			{
				if (canWriteSettings())
				{
					// Both pending values must be set; a cancelled rationale dialog leaves them at
					// -1.
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
    /**
     * Routes the control bar buttons: play, pause and stop become service intents, previous and
     * next go to the service only when it plays this playlist, and the shuffle and repeat icons
     * cycle the stored modes.
     */
    @Override
    public void onClick(View view)
    {
    	if (view != null)
    	{
	    	int id = view.getId(); 
	    	
    		// Play hands the activity playlist to the service again, so pressing Play switches the
    		// service to this screen's list.
    		if (id == R.id.play)
    		{
    			if (audioService != null)
    			{
    				audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index is sent, or 0 when there is no playlist.
					intent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getString(R.string.Audio178011_activity_title);
    				
					Analytics.logEvent("Audio", "Play", "Audio178011");
    			}
    		}
    		else
    			if (id == R.id.pause)
    			{
    				if (audioService != null)
    					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    			else
    				if (id == R.id.stop)
    				{
    					if (audioService != null)
    						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    				}
    				else
    					if (id == R.id.prev)
    					{
							// isPlayingCurrentPlaylist guarantees audioService is non-null for the
							// service branch.
							if (isPlayingCurrentPlaylist())
							{
								startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
							}
							else
							{
								// With another playlist playing, or none, Previous only moves this
								// playlist's cursor and redraws the rows.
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
    					else
    						if (id == R.id.next)
    						{
    							if (isPlayingCurrentPlaylist())
    								startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
    						else
    							if (id == R.id.indicator_shuffle)
    							{
    								// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with
    								// its own toast.
    								if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
    									setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    								else
    									setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    							}
    							else
    								if (id == R.id.indicator_repeat)
    								{
    									// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
    									// OFF.
    									Playlist.RepeatMode mode = getRepeatMode();

    									switch (mode) {
    									   case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
    									   case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
    									   case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
    									   default: break;
    									}
    								}
    	}
    }

	/**
	 * Decodes the entries added by onCreateItemContextMenu: the item id is the track position and
	 * the group id the action, with 1 to 3 ringtone types, 4 share, 6 track info and 11 to 19
	 * download and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids equal to -1 were not created by this screen and go to the base class.
		int trackPosition = item.getItemId();
		int groupId = item.getGroupId();
		
		if (trackPosition == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (groupId)
		{
			case 1:
				if (ringtoneAllowed)
				{
					// Setting a sound needs write-settings first and storage second; without
					// write-settings the settings screen comes first and onActivityResult
					// continues the flow.
					if (canWriteSettings())
						requestStoragePermission(1, trackPosition);
					else
						requestWriteSettingsPermission(1, trackPosition);
				}

				return true;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(2, trackPosition);
					else
						requestWriteSettingsPermission(2, trackPosition);
				}

				return true;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(3, trackPosition);
					else
						requestWriteSettingsPermission(3, trackPosition);
				}

				return true;
			case 4:
				if (shareAllowed)
				{
					// Share builds the same "listening to" text as the options menu, from the
					// selected row instead of the playing track.
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackPosition);
						if (selectedItem != null)
						{
							String trackText = getTrackDisplayText(selectedItem);
							// An empty text falls back to the display name looked up for
							// lastTrackIndex.
							if (trackText.length() == 0)
								trackText = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));
							intent = new Intent(android.content.Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}

				break;
			// Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3 then
			// starts the fetch for gettingTrackInfo.
			case 6:
				AudioItem selectedItem = null;
	
				if (playlist != null)
					selectedItem = playlist.getItem(trackPosition);
	
				if (selectedItem != null)
				{
					selectedItem.type.isLive();
					gettingTrackInfo = selectedItem;
					showDialog(3);
				}
	
				return true;
			// Group 11 downloads a cacheable, non-live track and plays it afterwards through a
			// prepared PendingIntent; other tracks return without action.
			case 11:
				selectedItem = null;
				
				if (playlist != null)
					selectedItem = playlist.getItem(trackPosition);
				
				if (selectedItem != null)
				{
					if (selectedItem.isCacheable() && !selectedItem.type.isLive())
					{
						// Separate request codes keep the play and load PendingIntents distinct,
						// since Android matches PendingIntents by request code as well as intent.
						int startServiceRequestCode = RequestCodes.next();
						
						Playlist playlist = this.playlist;
						String title = selectedItem.title;

						// The play intent names the playlist id, the manager action prefix and the
						// title, so the service can start this track when the download completes.
						Intent serviceIntent = new Intent("pro.holy.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.TRACK_INDEX", trackPosition);
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);
						
						if (playlist != null)
						{
							serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178011_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							serviceIntent.putExtra("pro.holy.bible.king.james.extra.TITLE", title);
						
				    	// The nested PendingIntent loads the saved playlist file through the
				    	// playlist manager.
				    	Intent managerIntent = Audio178011_PlaylistManager.createLoadIntent(this, "Audio178011_playlist.json");
				        PendingIntent managerPendingIntent = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);

				        serviceIntent.putExtra("pro.holy.bible.king.james.extra.PLAYLIST_LOAD_INTENT", managerPendingIntent);

				        PendingIntent pendingIntent = PendingIntent.getService(this, startServiceRequestCode, serviceIntent, 0);

						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true carries the same PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", true);
								downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(downloadIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					else
					{
						return true;
					}
				}
				else
				{
					return true;
				}

				getEventName();
				getString(R.string.Audio178011_activity_title);
				
				Analytics.logEvent("Audio", "Play", "Audio178011");
				
				break;
			// Group 12 downloads without playing, through the bound service or a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12:
				selectedItem = null;

				if (playlist != null)
					selectedItem = playlist.getItem(trackPosition);

				if (selectedItem != null)
				{
					if (selectedItem.isCacheable() && !selectedItem.type.isLive())
					{
						if (audioCacheService != null)
							audioCacheService.downloadFile(selectedItem.uri);
						else
						{
							Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
					}
					else
					{
						return true;
					}
				}
				
				break;
			case 13:
				selectedItem = null;

				// Cancelling needs a bound cache service; without one the item stays null and
				// nothing is sent.
				if (playlist != null && audioCacheService != null)
					selectedItem = playlist.getItem(trackPosition);

				if (selectedItem != null)
				{
					audioCacheService.cancelDownload(selectedItem.uri);
				}
				break;
			// Groups 14 and 15 both play the selected row.
			case 14:
			case 15:
				playTrack(trackPosition);

				getEventName();
				getString(R.string.Audio178011_activity_title);

				Analytics.logEvent("Audio", "Play", "Audio178011");

				break;
			case 16:
				// Pause applies only when the row is the current track of the playlist the service
				// is playing; otherwise the selection is consumed without action.
				if (audioService != null && playlist != null)
				{
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = playlist.isCurrentIndex(trackPosition);
					// Auto-play is cleared before pausing, as in the stop action below.
					if (playingCurrentPlaylist && playingThisTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
					else
					{
						return true;
					}
				}
				else
				{
					return true;
				}
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = playlist.isCurrentIndex(trackPosition);
					if (playingCurrentPlaylist && playingThisTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
					else
					{
						return true;
					}
				}
				else
				{
					return true;
				}
			// Group 18 restarts a track from 0: the playing track is also seeked to 0, and the
			// cached progress is reset whenever the cache service is bound.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = playlist.isCurrentIndex(trackPosition);
					boolean needRefresh = false;
					if (playingCurrentPlaylist && playingThisTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
						needRefresh = true;
					}
					else if (audioCacheService != null)
					{
						// For a track that is not playing, only the stored progress is reset.
						audioCacheService.setItemProgress(playlist.getUri(trackPosition), 0);
						needRefresh = true;
					}
					if (needRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						return true;
					}
				}
				else
				{
					return true;
				}
				break;
			// Group 19 deletes the cached file, through the bound service or a DELETE intent.
			case 19:
				selectedItem = null;

				if (playlist != null)
					selectedItem = playlist.getItem(trackPosition);

				if (selectedItem != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteFile(selectedItem.uri);
					else
					{
						Intent downloadIntent = new Intent("pro.holy.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", selectedItem.uri);

						startService(downloadIntent);
					}
				}
				
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the controls, list and restored state, then decides how the playlist is obtained:
	 * directly from resources, by asking the playlist manager to load, or by waiting for a load
	 * already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        setActivityTitle(R.string.Audio178011_activity_title);

		ViewStub controlsStub = null;
		
		// The controls stub is swapped for the music_controls layout; a null inflate result hides
		// it.
		controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of assigning one.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleIcon != null)
		{
			shuffleIcon.setOnClickListener(this);
		}
		
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		
		if (repeatIcon != null)
		{
			repeatIcon.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is assumed present; playTrack and the receivers use it without null
        // checks.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

		boolean playIfDownloaded = false;
		
		// Restores the track info state and flags so the dialogs and refresh indicator return
		// after recreation.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");		
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info fetch across recreation sets playIfDownloaded, which later forces a
			// maximum age of 0.
			if (gettingTrackInfo != null)
				playIfDownloaded = true;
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
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			playIfDownloaded = false;
		}

		final Intent intent = getIntent();
		
		// AutoPlayTrack is read only on a fresh start, so recreation does not auto-play again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only an explicit AutoPlayTrack extra can trigger auto-play from this point.
		autoPlayFirst = false;

		// If the manager is already loading, no second request is sent; its broadcast will deliver
		// the playlist.
		if (!Audio178011_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio178011_track_types, R.array.Audio178011_track_files);
			
			// Expandable playlists go through the manager's LOAD action with a file name and
			// maximum age; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge;
				
				// A normal start uses DateUtils.DAY_IN_MILLIS; an open or pending track info
				// dialog uses 0 instead.
				if (!showingTrackInfo && !playIfDownloaded)
				{
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				else
				{
					maxAge = 0;
				}

				Intent serviceIntent = new Intent("pro.holy.bible.king.james.Audio178011.PlaylistManager.action.LOAD", null, this, Audio178011_PlaylistManager.class);
				
				serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178011_playlist.json");
				serviceIntent.putExtra("pro.holy.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				
				startService(serviceIntent);				
			}
			else
			{
				// A non-expandable playlist is built from the four resource arrays with the stored
				// modes and installed at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.key = "Audio178011/playlist_513723_552196_178011";
				expander = expander.fromResources(this, R.array.Audio178011_track_files, R.array.Audio178011_track_titles, R.array.Audio178011_track_descriptions, R.array.Audio178011_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				
				playlist = expander.build();

				setupAdapter();
			}
		}
		else
		{
			// During a running load, only a fresh start recomputes the refresh flags; recreation
			// keeps the restored ones.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio178011_track_types, R.array.Audio178011_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the refresh indicator now or, through the flag, once the
			// menu exists.
			if (Audio178011_PlaylistManager.isExpanding(this))
				showRefreshing();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);

		AdManager.load();

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		// The display rotation is recorded when a display is available.
		if (display != null)
			lastRotation = display.getRotation();

		// WHITE selects the theme-based colours.
		applyColors(Color.WHITE);
	}

	/**
	 * Dialog 2 is the track info dialog and 3 the progress dialog shown while fetching; other ids
	 * go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Both ways of closing the info dialog clear showingTrackInfo, so it is not reopened
			// after recreation.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);		
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
			        {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
			        })
					.create();
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// the next showDialog(3) builds a fresh one.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// removeDialog is called only when a task exists; a cancel with no task only
				// dismisses the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;

							removeDialog(3);
						}
					}
		        });

				return progressDialog;
		}
		
		return super.onCreateDialog(id);
	}

	/**
	 * Keeps the share action when showShareAction is set and keeps the refresh item only when
	 * needRefreshAction is set, starting a deferred refresh indicator if one was requested.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
        // The share action is shown as an action icon when there is room.
        if (showShareAction)
        {
        	MenuItem shareAction = menu.findItem(R.id.share);
        	if (shareAction != null)
        	{
        		shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareAction != null)
				{
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
        	}
        }
        else
        	menu.removeItem(R.id.share);

        // refreshItem is set here so showRefreshing can expand it directly from now on.
        if (needRefreshAction)
        {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady)
        		showRefreshing();
        }
        else
        {
        	refreshItem = null;
			menu.removeItem(R.id.refresh);
        }
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * The running fetch is cancelled and the service reference dropped before the base class
	 * destroys the activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles share, refresh, go-to-current, stop and the shuffle and repeat submenus; items not
	 * marked handled are passed on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.share:
				handled = true;
				String shareText = "";

				// The playing track's now-playing text is used, plus its URI when shareable; the
				// no_track text is never shared.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					// The URI is appended after a space when text already exists.
					if (audioItem != null && audioItem.isShareable())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
					
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a playing track, the playlist's current item is described by
					// getTrackDisplayText.
					shareText = getTrackDisplayText(playlist.getCurrentItem());
				}

				// An empty text falls back to the display name for lastTrackIndex.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, DisplayNames.getName(this, lastTrackIndex));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			    startActivity(intent);

				break;
			case R.id.refresh:
				handled = true;
				// The scroll position is saved before refreshing so setupAdapter can return to it.
				savePosition();
				refreshPlaylist();

				getEventName();
				getString(R.string.Audio178011_activity_title);

				Analytics.logEvent("Audio", "Refresh", "Audio178011");
				Analytics.logEvent("Audio", "Refresh", null);

				break;
			case R.id.goto_current_track:
				handled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			case R.id.stop:
				handled = true;

				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				break;
			// The shuffle items leave handled false, so the base class also receives them after
			// the mode changes.
			case R.id.shuffle_mode_off:
		    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

		// Unhandled items return the base class's answer.
		if (!handled)
		{
            if (super.onOptionsItemSelected(item))
                return true;
            else
	            return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * The list row and playback state are saved on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePosition();
		
		// Cleared on every pause; set again only in onRetainCustomNonConfigurationInstance.
		retaining = false;
	}

	/**
	 * Flags that decide which context-menu and options-menu entries appear and which selections
	 * act.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, hiding each section's heading, rule and text
	 * when its value is empty; dialog 3 starts the background fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// The info dialog is filled only while showingTrackInfo is set and its view exists.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = null;
				
				// An empty or missing title shows the track_has_no_title string.
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, stream details and description each follow the same
				// pattern: a non-empty value shows all three views, an empty one hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll position is reapplied only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting waits for the layout pass, so the scroll is applied after
							// the text has been measured.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Copied into a final local so the callbacks below keep this item even if the field
			// changes.
			final AudioItem audioItem = gettingTrackInfo;

			if (audioItem != null)
			{
				// Live streams use StreamInfoTask; other tracks use TrackInfoTask on either an
				// asset file descriptor or the URI.
				if (audioItem.type.isLive())
				{
					// A stream whose URI equals lastBadHtml is not fetched again and shows only
					// title and description at once.
					if (isNewBadHtml(audioItem.uri))
					{
						gettingTrackInfo = audioItem;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener()
						{
							@Override
							public void onResult(StreamMetadata metadata)
							{
								showTrackInfo(audioItem, metadata);
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						// The empty sentinel makes showTrackInfo skip the stream status lines.
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
				else
				{
					gettingTrackInfo = audioItem;
					
					// The callback posts to the main-thread handler, because the dialog updates in
					// ShowTrackInfoMetadataListener must run there.
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackMetadata metadata)
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									new ShowTrackInfoMetadataListener(Audio178011.this, audioItem).onTrackInfo(metadata);
								}
							});
						}
					};
					
					// Asset tracks are opened from the app's assets, prefixed with the playlist
					// folder when one is set.
					if (audioItem.isAsset())
					{
						TrackInfoTask assetTask = new TrackInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String path = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and URI "a.mp3" give the asset path
							// "audio/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder))
								path = audioFolder + "/" + path;
							// openFd throws IOException for a missing asset, which lands in the
							// catch below.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// On failure the fetch state is cleared and the progress dialog
							// removed through the handler; no info dialog follows.
							e.printStackTrace();
							trackInfoTask = null;
				            gettingTrackInfo = null;
							if (handler != null)
							{
				    			handler.post(new Runnable()
				    	    		{
				    	                public void run()
				    	                {
				    	                	removeDialog(3);
				    	                }
				    			});
							}
						}
					}
					else
					{
						// Non-asset tracks are read from their URI.
						TrackInfoTask streamTask = new TrackInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				// A null item cannot be fetched, so the progress dialog is removed and the error
				// logged.
				if (handler != null)
				{
	    			handler.post(new Runnable()
	    	    		{
	    	                public void run()
	    	                {
	    						removeDialog(3);
	    	                }
	    			});
				}
				
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = null;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
        	SubMenu subMenu = menuItem.getSubMenu();
        	if (subMenu != null)
        	{
    			Playlist.ShuffleMode mode = getShuffleMode(); 
        		// SEQUENTIAL checks the "off" entry; any other shuffle mode checks "on".
        		MenuItem setModeItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (setModeItem != null)
        			setModeItem.setChecked(true);
        	}
        }
        
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
        	SubMenu subMenu = menuItem.getSubMenu();
        	if (subMenu != null)
        	{
	        	Playlist.RepeatMode repeat = getRepeatMode();
	        	// Repeat defaults to the "off" entry unless the mode is ONE_TRACK or ALL_TRACKS.
	        	int id = R.id.repeat_mode_off;
	        	switch (repeat)
	        	{
	        		case ONE_TRACK:
	        			id = R.id.repeat_mode_single;
	        			break;
	        		case ALL_TRACKS:
	        			id = R.id.repeat_mode_all;
	        			break;
	        		default:
	        			break;
	        	}
        		MenuItem setRepeatItem = subMenu.findItem(id);
        		if (setRepeatItem != null)
        			setRepeatItem.setChecked(true);
        	}
        }
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Receives the storage permission reply; request codes 1 to 3 are the ringtone types passed to
	 * requestPermissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A grant sets the sound for pendingTrackIndex; a denial does nothing more.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared on every reply, including ones handled by the base class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ads resume on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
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

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields and flags that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);		
		
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll position is read from the info view only while the dialog is shown;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollableView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollableView != null)
			{
				trackInfoScrollY = scrollableView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio and cache services when not already bound, registers the three local
	 * receivers and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is sent with the START action and player type 0, so the service starts in its
		// default state.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("pro.holy.bible.king.james.audio.action.START", null, this, AudioService.class);
			intent.putExtra("pro.holy.bible.king.james.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service binds with a plain intent; its connection callback starts the cache
		// sync.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each filter lists exactly the actions its receiver handles, with CATEGORY_DEFAULT added.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = null;
			
			filter = new IntentFilter("pro.holy.bible.king.james.broadcast.STATE_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.POSITION_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.TRACK_CHANGED");
			filter.addAction("pro.holy.bible.king.james.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = null;
			
			filter = new IntentFilter("pro.holy.bible.king.james.SetRingtoneService.RINGTONE_SET");
			filter.addAction("pro.holy.bible.king.james.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = null;

			filter = new IntentFilter("pro.holy.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("pro.holy.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("pro.holy.bible.king.james.Audio178011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("pro.holy.bible.king.james.Audio178011.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

        // Refreshes now in case the service is already bound from before.
        updateSeekBar();
	}
	
	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		boolean saving = Audio178011_PlaylistManager.isSaving(this);

		// The save is skipped while the manager is already saving, so two writes of the same file
		// do not overlap.
		if (playlistExpandable && !saving)
			savePlaylistFile();
		
		// Cancelling stops the per-track loop and makes onPostExecute skip its redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is cleared with serviceBound so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;

		if (setRingtoneReceiver != null)
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;

		if (playlistManagerReceiver != null)
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;

		// The dropped views are found again on the next start; the cleared seek bar also ends the
		// progress polling.
		trackTitleView = null;
		seekBar = null;
		resetTrackTitleBlink();
		hideRefreshing();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

    /**
     * Defaults to STREAM and is replaced from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Track index requested by the launch intent's AutoPlayTrack extra; -1 means none, and it is
	 * reset after one attempt.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Set in onCreate from the default display when available; -1 otherwise.
	 */
	private int lastRotation = -1;

	/**
	 * Shows a fallback info dialog with only the item's title and description after removing the
	 * progress dialog, and logs the error case.
	 */
	static final class ShowTrackInfoErrorTask implements Runnable {
	  final Audio178011 activity;

	  final AudioItem item;

	  ShowTrackInfoErrorTask(Audio178011 own, AudioItem audioItem) {
	    activity = own;
	    item = audioItem;
	  }

	  @Override
	  public final void run() {
	    activity.removeDialog(3);
	    activity.trackInfoTask = null;
	    activity.gettingTrackInfo = null;
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	  }
	}

	/**
	 * Result listener for stream metadata: onProgress may record the returned HTML in lastBadHtml,
	 * and onResult forwards to showTrackInfo.
	 */
	static final class ShowTrackInfoLoadListener implements StreamInfoTask.ResultListener {
	  final Audio178011 activity;

	  final AudioItem item;

	  ShowTrackInfoLoadListener(Audio178011 own, AudioItem audioItem) {
	    activity = own;
	    item = audioItem;
	  }

	  @Override
	  public final void onProgress(String html, int response) {
	    // Only responses -3 and -1 keep the returned HTML; other codes leave lastBadHtml unchanged.
	    if (response == StreamInfoTask.ERROR_PARSE || response == StreamInfoTask.ERROR_CONNECTION) {
	      activity.lastBadHtml = html;
	    }
	  }

	  /**
	   * showTrackInfo clears the task fields and posts the dialog work to the handler.
	   */
	  @Override
	  public final void onResult(StreamMetadata metadata) {
	    activity.showTrackInfo(item, metadata);
	  }
	}

	/**
	 * Fills the info fields from track metadata and shows the info dialog; it runs on the main
	 * thread because the track info callback posts it through the handler.
	 */
	static final class ShowTrackInfoMetadataListener implements TrackInfoListener {
	  final Audio178011 activity;

	  final AudioItem item;

	  ShowTrackInfoMetadataListener(Audio178011 own, AudioItem audioItem) {
	    activity = own;
	    item = audioItem;
	  }

	  /**
	   * The progress dialog is removed first, the fields are filled, gettingTrackInfo is cleared
	   * last and dialog 2 is shown.
	   */
	  @Override
	  public final void onTrackInfo(TrackMetadata md) {
	    activity.removeDialog(3);
	    activity.trackInfoTask = null;
	    activity.trackInfoTitle = item.title;
	    // With no metadata, artist, album and year become empty strings so the dialog never shows
	    // stale values from the previous track.
	    if (md != null) {
	      activity.trackInfoArtist = md.artist;
	      activity.trackInfoAlbum = md.album;
	      activity.trackInfoYear = md.year;
	    } else {
	      activity.trackInfoArtist = "";
	      activity.trackInfoAlbum = "";
	      activity.trackInfoYear = "";
	    }
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.gettingTrackInfo = null;
	    activity.showDialog(2);
	    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	  }
	}

	/**
	 * Removes the progress dialog and shows a long unable_to_get_track_info toast, without opening
	 * the info dialog.
	 */
	static final class TrackInfoUnavailableTask implements Runnable {
	  final Audio178011 activity;

	  TrackInfoUnavailableTask( Audio178011 own) {
	    activity = own;
	  }

	  @Override
	  public final void run() {
	    activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
}
