/*
 * Runs StreamInfoTask against a local HTTP server and records the task's progress codes and final
 * StreamMetadata through its listener. The server serves a Shoutcast-style status page at /7.html.
 * The stream address ends in /live, yet the test expects the fields to be read from /7.html on the
 * same host and port. Removing that context makes the server answer 404, and the test then expects
 * empty metadata with ERROR_HTTP as the last progress code.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live stream's track info: the Shoutcast status page of the stream's server. */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
	private HttpServer server;
	private String stream;
	private final List<Integer> progress = new ArrayList<>();
	private StreamMetadata result;

	@Before
	public void serve() throws Exception {
		// Port 0 picks a free port, read back into stream below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The fields in order are current listeners 12, status 1, peak 40, max 100, unique 9,
			// bitrate 128, then the song title, which keeps its own comma because it is the last
			// field.
			byte[] page = "<html><body>12,1,40,100,9,128,Hymns, part 1</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			// Closing the exchange ends the response, so the client sees the end of the body.
			exchange.close();
		});
		server.start();
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void read(String address) throws InterruptedException {
		StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
			@Override
			public void onProgress(String url, int code) {
				// Every progress report must name the address that was read.
				assertEquals(address, url);
				progress.add(code);
			}

			@Override
			public void onResult(StreamMetadata metadata) {
				result = metadata;
			}
		});
		task.execute(address);
		// Polls up to 500 times with a 10 ms sleep each time (about 5 s at most) and idles the
		// main looper every round, so callbacks posted there run; the loop ends once the task
		// reports FINISHED.
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void readsTheStatusPageOfTheStreamsServer() throws Exception {
		read(stream);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Hymns, part 1", result.getSongTitle());
	}

	@Test
	public void aServerWithoutStatusPageGivesNoMetadataAndTellsWhy() throws Exception {
		server.removeContext("/7.html");
		read(stream);
		// assertSame: the failure must hand onResult the very instance that empty() returns.
		assertSame(StreamMetadata.empty(), result);
		// Only the last progress code is checked, since it is the one that tells why no metadata
		// came.
		assertEquals(StreamInfoTask.ERROR_HTTP, (int) progress.get(progress.size() - 1));
	}
}
