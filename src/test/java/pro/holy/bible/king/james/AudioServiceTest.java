/*
 * Drives AudioService directly with onStartCommand intents, while Robolectric's ShadowMediaPlayer
 * stands in for the player. A local receiver, registered in setUp, records the state of every
 * state broadcast and the message of every error broadcast, in order. The tests compare these
 * lists with the playback steps: play, pause, next, stop, moving on at the end of a track, a track
 * that cannot be opened, and a play request that waits for its playlist to load.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String FOLDER = "Audio177933/playlist_513723_552196_177933";
	/**
	 * The second track is a remote http URL, so the service treats it as a stream.
	 */
	private static final String STREAM = "http://127.0.0.1:9/episode.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver, in the order of the broadcasts. takeStates empties it between steps.
	 */
	private final List<String> states = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// every track the player opens is a second long and prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Registered before the service is created so no broadcast from creation onward is missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
					errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
				} else {
					states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
				}
			}
		}, filter());
		// Only created. Each command is then delivered by calling onStartCommand directly.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	private static IntentFilter filter() {
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		return filter;
	}

	/** An asset track of the Audio177933 screen, then a remote one. */
	private static Playlist twoTracks() {
		// The four arrays are parallel: index i of each one describes track i (uri, title,
		// description and type).
		return new Playlist.PlaylistExpander(FOLDER, "Two tracks")
				.expand(new String[] {"track1.wav", STREAM}, new String[] {"One", "Two"},
						new String[] {"", ""}, new String[] {"audio", "audio"})
				.build();
	}

	private void send(String action, int trackIndex) {
		// A negative trackIndex leaves the index extra out, as the pause, next and stop commands
		// need.
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		// Idling the main looper lets posted player callbacks and local broadcasts finish before
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> takeStates() {
		// Returns the states collected so far and clears the list, so each assertion sees only the
		// states since the previous call.
		List<String> taken = new ArrayList<>(states);
		states.clear();
		return taken;
	}

	@Test
	public void playsPausesSkipsAndStopsATwoTrackPlaylist() {
		Playlist playlist = twoTracks();
		service.setPlaylist(playlist);

		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
		assertEquals("One", service.getNowPlayingText());
		// 1000 is the one-second length that the media info provider in setUp gives every track.
		assertEquals(1000, service.getDuration());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("Paused"), takeStates());
		assertTrue(service.isPaused());

		// Next moves from the asset track to the stream and plays it, so isStreaming becomes true.
		send(service.getNextAction(), -1);
		assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
		assertEquals(STREAM, service.getCurrentItem().uri);
		assertTrue(service.isStreaming());

		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("Stopped"), takeStates());
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// With no track loaded after a stop, the position reads as -1.
		assertEquals(-1, service.getPosition());
		assertTrue(errors.isEmpty());
	}

	@Test
	public void aFinishedTrackMovesOnAndTheLastOneStopsThePlayer() {
		service.setPlaylist(twoTracks());
		send(service.getPlayAction(), 0);
		takeStates();

		// Advancing one second plays out the first track. Completion moves on to index 1 and
		// prepares it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// When the last track ends, the only state is Stopped, without a further Preparing.
		assertEquals(Arrays.asList("Stopped"), takeStates());
	}

	@Test
	public void aTrackThatCannotBeOpenedReportsAnErrorAndStops() {
		// Makes opening the stream URL throw. Playing index 1 then sends one error with the
		// unable_to_play_track message and a Stopped state, without Preparing or Playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
		service.setPlaylist(twoTracks());

		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList(app.getString(R.string.unable_to_play_track)), errors);
		assertEquals(Arrays.asList("Stopped"), takeStates());
	}

	@Test
	public void aPlayForAPlaylistItDoesNotHoldLoadsItAndPlaysOnceItArrives() {
		// The load intent names the playlist manager class explicitly and is wrapped in a
		// PendingIntent. The service, not yet holding the FOLDER playlist, fires it and stays
		// stopped.
		Intent load = new Intent("pro.holy.bible.king.james.Audio177933.PlaylistManager.action.LOAD");
		load.setClassName(app, "pro.holy.bible.king.james.Audio177933_PlaylistManager");
		Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, FOLDER);
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
				PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(load.getAction(), started.get(started.size() - 1).getAction());
		assertTrue(service.isStopped());

		// Handing the loaded playlist to the static onPlaylistLoaded lets the waiting play request
		// go on at index 1, which is the stream.
		AudioService.onPlaylistLoaded(twoTracks());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
		assertEquals(STREAM, service.getCurrentItem().uri);
	}
}
