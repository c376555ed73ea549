/*
 * Robolectric tests run one audio screen, mostly Audio177933, through a shared AudioScreenDriver.
 * driver.start launches the screen. clickRow, click and chooseFromRowMenu act on it. Between an
 * action and its assertions the tests call idle, deliver or await. The assertions then read the
 * driver's service and the screen's views. The tests cover the playback controls, the track info
 * dialog, the error title, shuffle and repeat, sharing, the ringtone path behind the
 * write-settings permission, cache sync after a restart, and auto-play across recreation.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of an audio screen, through Audio177933 as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * The asset path of the screen's first track, used by the tests that prepare that file's tags
	 * or make it unreadable before the screen starts.
	 */
	private static final String TRACK_1 = "Audio177933/playlist_513723_552196_177933/track1.wav";

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own driver and
	 * its own screen.
	 */
	private final AudioScreenDriver driver = new AudioScreenDriver();

	private View window() {
		// Read anew on each call because some tests replace driver.screen, as after a recreation.
		return driver.screen.getWindow().getDecorView();
	}

	@Test
	public void aTrackTappedInTheListPlaysAndPauses() {
		driver.start(Audio177933.class);

		// Row 1 is the second track, so the title is "Track 2" and "0:03" is its three-second
		// length shown as minutes and seconds.
		driver.clickRow(1);
		assertTrue(driver.service.isPlaying());
		assertEquals("Track 2", AudioScreenDriver.text(window(), R.id.track_title));
		assertEquals("0:03", AudioScreenDriver.text(window(), R.id.time_total));
		// While a track plays, the play button is hidden and the seek bar is enabled. Pausing
		// swaps the play and pause buttons back.
		assertEquals(View.GONE, driver.screen.findViewById(R.id.play).getVisibility());
		assertTrue(driver.screen.findViewById(R.id.seekbar).isEnabled());

		driver.click(R.id.pause);
		assertTrue(driver.service.isPaused());
		assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, driver.screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void controlsStepThroughTheTracksSeekAndStop() {
		driver.start(Audio177933.class);
		driver.clickRow(0);
		SeekBar seekBar = driver.screen.findViewById(R.id.seekbar);
		// The seek bar's maximum is the track length in milliseconds, 3000 for a three-second
		// track.
		assertEquals(3000, seekBar.getMax());

		// Calls the listener as a user drag would, with fromUser true. 1500 ms is shown as "0:01",
		// so only whole seconds are displayed (1500 / 1000 = 1).
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		driver.idle();
		assertEquals(1500, driver.service.getPosition());
		assertEquals("0:01", AudioScreenDriver.text(window(), R.id.time_current));

		// Next and then prev return to the first track, and playback goes on across both moves.
		driver.click(R.id.next);
		assertEquals("Track 2", AudioScreenDriver.text(window(), R.id.track_title));
		driver.click(R.id.prev);
		assertEquals("Track 1", AudioScreenDriver.text(window(), R.id.track_title));
		assertTrue(driver.service.isPlaying());

		// Stop is an options menu item rather than a button. It returns the player to its stopped
		// state, shows play again and resets the current time to "0:00".
		shadowOf(driver.screen).clickMenuItem(R.id.stop);
		driver.deliver();
		assertTrue(driver.service.isStopped());
		assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", AudioScreenDriver.text(window(), R.id.time_current));
	}

	private View trackInfo(int row) throws InterruptedException {
		// Opens the row's track info entry and waits until a support AlertDialog is showing,
		// because the lookup finishes later. It returns that dialog's decor view so the fields can
		// be read.
		driver.chooseFromRowMenu(row, driver.app.getString(R.string.audio_context_menu_track_info));
		driver.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void trackInfoShowsTheTagsOfTheTracksFile() throws Exception {
		// Writes title, artist, album and year tags into the first track's asset before the screen
		// starts, so the info lookup reads them from the file.
		driver.tags(TRACK_1, "Psalm 23", "King James", "Psalms", "1611");
		driver.start(Audio177933.class);

		View info = trackInfo(0);
		assertEquals("Psalm 23", AudioScreenDriver.text(info, R.id.title_text));
		assertEquals("King James", AudioScreenDriver.text(info, R.id.artist_text));
		assertEquals("Psalms", AudioScreenDriver.text(info, R.id.album_text));
		assertEquals("1611", AudioScreenDriver.text(info, R.id.year_text));
		// The description is not one of the tags given to driver.tags, yet the dialog shows it
		// both here and for an unreadable file.
		assertEquals("A short placeholder tone", AudioScreenDriver.text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAnotherScreenShowsTheTagsToo() throws Exception {
		// The same check for a second screen class, whose tracks sit under its own asset folder.
		driver.tags("Audio178011/playlist_513723_552196_178011/track1.wav", "Psalm 23", "King James", "Psalms", "1611");
		driver.start(Audio178011.class);

		View info = trackInfo(0);
		assertEquals("King James", AudioScreenDriver.text(info, R.id.artist_text));
		assertEquals("Psalms", AudioScreenDriver.text(info, R.id.album_text));
		assertEquals("1611", AudioScreenDriver.text(info, R.id.year_text));
	}

	@Test
	public void trackInfoOfAnUnreadableFileShowsTheTracksOwnTitle() throws Exception {
		// With the file unreadable, the title comes from the playlist's own "Track 1". The artist
		// field is empty and its heading is hidden.
		driver.unreadable(TRACK_1);
		driver.start(Audio177933.class);

		View info = trackInfo(0);
		assertEquals("Track 1", AudioScreenDriver.text(info, R.id.title_text));
		assertNull(AudioScreenDriver.text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
		assertEquals("A short placeholder tone", AudioScreenDriver.text(info, R.id.description_text));
	}

	@Test
	public void aTrackWhoseFileIsMissingLeavesTheErrorInTheTrackTitle() {
		driver.start(Audio177933.class);
		// Points the second playlist item at a file that does not exist after the screen has
		// started. Playing it leaves the service stopped, and the title shows the
		// unable_to_play_track string.
		driver.service.getPlaylist().getItem(1).uri = "missing.wav";

		driver.clickRow(1);
		assertTrue(driver.service.isStopped());
		assertEquals(driver.app.getString(R.string.unable_to_play_track), AudioScreenDriver.text(window(), R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatButtonsChangeThePlayersModes() {
		driver.start(Audio177933.class);
		driver.clickRow(0);

		// Each shuffle click toggles between SHUFFLE and SEQUENTIAL. Repeat cycles OFF, ONE_TRACK,
		// ALL_TRACKS and back to OFF. A toast announces each change.
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.service.getShuffleMode());

		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.service.getRepeatMode());
		driver.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.service.getRepeatMode());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, driver.service.getRepeatMode());

		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.service.getShuffleMode());
	}

	@Test
	public void shareSendsTheTracksTitle() {
		driver.start(Audio177933.class);

		// Sharing row 1 starts a plain-text ACTION_SEND whose text is "Listening to " followed by
		// the track title.
		driver.chooseFromRowMenu(1, driver.app.getString(R.string.audio_context_menu_share));
		Intent share = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Track 2", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The user's switch in the system settings: may the app write them. */
	private void writeSettings(int mode) {
		// Robolectric's AppOpsManager shadow records the write-settings mode for this app's uid
		// and package name.
		AppOpsManager appOps = (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				driver.app.getPackageName(), mode);
	}

	@Test
	public void ringtoneGoesToSetRingtoneServiceOnceSettingsMayBeWritten() throws Exception {
		Activity screen = driver.start(Audio177933.class);
		// the screen's configuration offers the sound options (Audio167132's does)
		java.lang.reflect.Field allowed = Audio177933.class.getDeclaredField("ringtoneAllowed");
		// getDeclaredField with setAccessible reaches the field whatever its access.
		allowed.setAccessible(true);
		allowed.setBoolean(screen, true);
		// Mounted storage and the granted storage permission leave the write-settings switch, set
		// to MODE_ERRORED, as the only thing that blocks the ringtone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(AppOpsManager.MODE_ERRORED);

		driver.chooseFromRowMenu(0, driver.app.getString(R.string.audio_context_menu_ringtone));
		// The ringtone choice first asks, in a support AlertDialog, for permission to write
		// settings.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(driver.app.getString(R.string.write_settings_permission_request),
				AudioScreenDriver.text(ask.getWindow().getDecorView(), android.R.id.message));
		// The positive button starts the system's manage-write-settings screen for a result.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		driver.deliver();
		// While the switch is still denied, none of the services started so far is
		// SetRingtoneService.
		for (Intent started : driver.otherServices) {
			assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		}

		// The switch is allowed before the result comes back, so the screen's check on RESULT_OK
		// now passes. It then starts SetRingtoneService for a ringtone with row 0's item, whose
		// uri is the bare file name.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		driver.deliver();
		Intent ringtone = driver.otherServices.get(driver.otherServices.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
		AudioItem item = ringtone.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
		assertEquals("track1.wav", item.uri);
	}

	@Test
	public void theCacheSyncMarksATrackWhoseFileIsThereAsDownloaded() throws Exception {
		// Built through a controller rather than driver.start so the test can later drive the
		// lifecycle itself. Reflection reads the screen's playlist to get row 0's uri.
		org.robolectric.android.controller.ActivityController<Audio177933> controller =
				org.robolectric.Robolectric.buildActivity(Audio177933.class).setup();
		java.lang.reflect.Field playlist = Audio177933.class.getDeclaredField("playlist");
		playlist.setAccessible(true);
		String uri = ((Playlist) playlist.get(controller.get())).getUri(0);
		// Marks the item downloaded, then creates an empty file at the cache's path for it.
		// createNewFile returns true only if no file was there before.
		driver.cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
		driver.cache.cache.setFilePath(uri, "track1.wav");
		java.io.File file = new java.io.File(driver.cache.getFilePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		// the screen comes back: the cache is bound again and its sync task runs
		controller.pause().stop().restart().start().resume();
		// Passes only once the sync task has set the item's downloaded flag.
		driver.await(() -> driver.cache.getItem(uri).downloaded);
	}

	@Test
	public void theCacheSyncKeepsTheDownloadedMarkOfATrackWhoseFileIsThereWhileOffline() throws Exception {
		org.robolectric.android.controller.ActivityController<Audio177933> controller =
				org.robolectric.Robolectric.buildActivity(Audio177933.class).setup();
		java.lang.reflect.Field playlist = Audio177933.class.getDeclaredField("playlist");
		playlist.setAccessible(true);
		String uri = ((Playlist) playlist.get(controller.get())).getUri(0);
		driver.cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
		driver.cache.cache.setFilePath(uri, "track1.wav");
		java.io.File file = new java.io.File(driver.cache.getFilePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// A null active network makes the device offline, and the downloaded mark must still be
		// there after the sync.
		shadowOf((android.net.ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);

		controller.pause().stop().restart().start().resume();
		driver.await(() -> driver.cache.getItem(uri).downloaded);
	}

	@Test
	public void aTrackAskedForAtLaunchIsNotStartedAgainWhenTheScreenIsRecreated() {
		// The AutoPlayTrack extra asks for index 1, so "Track 2" starts at launch.
		Intent launch = new Intent(driver.app, Audio177933.class).putExtra("AutoPlayTrack", 1);
		org.robolectric.android.controller.ActivityController<Audio177933> controller =
				org.robolectric.Robolectric.buildActivity(Audio177933.class, launch).setup();
		// Set by hand because the controller, not driver.start, built the screen.
		driver.screen = controller.get();
		driver.deliver();
		assertEquals("Track 2", driver.service.getNowPlayingText());
		driver.clickRow(0);

		// the device is rotated: the screen is made anew from the same intent
		driver.screen = controller.recreate().get();
		driver.idle();
		driver.deliver();
		// After the user picked row 0, recreating the screen from the same launch intent must
		// leave "Track 1" playing and not start index 1 again.
		assertEquals("Track 1", driver.service.getNowPlayingText());
	}
}
