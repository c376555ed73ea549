/*
 * Tests AudioCacheService under Robolectric against a local HTTP server that serves a fixed fake
 * track. The IntentServices that the cache starts (loader, downloader, saver) are not run by
 * Robolectric itself: runStarted picks the last started intent for a class and runs its
 * onHandleIntent on the test thread. The DOWNLOADED and ERROR broadcasts are gathered in order
 * through LocalBroadcastManager for the tests to check.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final byte[] TRACK = "RIFF fake track bytes".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		AudioCacheService.registerCache(CACHE_FILE, null);
		// Port 0 lets the system choose a free port, and the tests read it back with
		// server.getAddress().getPort(), so no fixed port can clash.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The length given is TRACK.length, and the first test compares the downloaded file
			// byte for byte with TRACK.
			exchange.sendResponseHeaders(200, TRACK.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(TRACK);
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter("pro.holy.bible.king.james.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("pro.holy.bible.king.james.AudioCache.broadcast.ERROR");
		// An intent matches a filter only if the filter holds each of the intent's categories, so
		// the default category is listed too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Kept in arrival order; the tests read get(0) as the first broadcast after
				// startCache cleared the list.
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Runs the last service the code started, of that class, as the system would. */
	private <T extends android.app.IntentService> void runStarted(Class<T> serviceClass) {
		List<Intent> started = shadowOf(app).getAllStartedServices();
		Intent request = null;
		for (Intent intent : started) {
			// Later intents overwrite earlier ones, so the last one started for that class wins;
			// request stays null if none was started.
			if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
				request = intent;
			}
		}
		started.clear();
		T service = Robolectric.buildService(serviceClass, request).create().get();
		// Calling onHandleIntent directly runs the work at once on this thread instead of on the
		// service's worker thread.
		if (service instanceof FileDownloader) {
			((FileDownloader) service).onHandleIntent(request);
		} else if (service instanceof AudioCacheSaver) {
			((AudioCacheSaver) service).onHandleIntent(request);
		} else if (service instanceof AudioCacheLoader) {
			((AudioCacheLoader) service).onHandleIntent(request);
		}
		// Runs what was posted to the main looper, such as the broadcasts LocalBroadcastManager
		// delivers, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AudioCacheService startCache() {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.switchTo(CACHE_FILE);
		// switchTo starts the loader; running it brings in any map saved under CACHE_FILE, and its
		// broadcasts are then cleared.
		runStarted(AudioCacheLoader.class);
		broadcasts.clear();
		return cache;
	}

	@Test
	public void downloadsATrackAndKeepsItThroughASaveAndALoad() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
		AudioCacheService cache = startCache();

		assertTrue(cache.downloadFile(url));
		runStarted(FileDownloader.class);

		assertEquals("pro.holy.bible.king.james.AudioCache.broadcast.DOWNLOADED", broadcasts.get(0).getAction());
		assertTrue(cache.isCached(url));
		String path = cache.getFilePath(url);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));

		// the finished download saved the map; a cache started afresh loads it back
		runStarted(AudioCacheSaver.class);
		// Done again, as in setUp, before the fresh cache is started.
		AudioCacheService.registerCache(CACHE_FILE, null);
		AudioCacheService restarted = startCache();
		assertTrue(restarted.isCached(url));
		assertEquals(path, restarted.getFilePath(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(url).state);
	}

	@Test
	public void aTrackAskedForAgainOnceCachedLeavesNoDownloadNotification() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
		AudioCacheService cache = startCache();
		cache.downloadFile(url);
		runStarted(FileDownloader.class);

		assertTrue(cache.downloadFile(url));
		// The track is already cached, so the second request ends with foreground stopped.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void reportsATrackThatCannotBeReached() throws Exception {
		int closedPort;
		// The socket is closed on leaving the block, so nothing listens on that port and the
		// download fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + closedPort + "/track.mp3";
		AudioCacheService cache = startCache();

		cache.downloadFile(url);
		runStarted(FileDownloader.class);

		assertEquals("pro.holy.bible.king.james.AudioCache.broadcast.ERROR", broadcasts.get(0).getAction());
		// A failed download leaves its item in ERROR and not cached.
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
		assertFalse(cache.isCached(url));
	}
}
