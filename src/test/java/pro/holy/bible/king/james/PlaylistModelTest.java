/*
 * Exercises the playlist model and Audio167132's playlist manager service: each intent builds a
 * fresh manager, calls onHandleIntent directly and collects the local broadcasts it answers with.
 * A local HTTP server on a free port serves an RSS feed at /feed.xml. The FeedArrays shadow
 * answers four made-up array ids with arrays whose first entry is that feed's URL, held in the
 * static feedUrl, which expand sets just before sending. tearDown clears both managers' static
 * current playlists so one test's playlist never reaches the next.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The playlist model through Audio167132's playlist manager, driven by the intents its screen
 * sends. The screen's four track arrays are test arrays (see FeedArrays) whose first track is a
 * podcast feed served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistModelTest.FeedArrays.class)
public class PlaylistModelTest {
    /**
     * Actions are built as MANAGER + "action.LOAD" and the like, broadcasts as MANAGER +
     * "broadcast.NAME"; extras use the shorter EXTRA prefix instead.
     */
    private static final String MANAGER = "pro.holy.bible.king.james.Audio167132.PlaylistManager.";
    private static final String EXTRA = "pro.holy.bible.king.james.PlaylistManager.extra.";
    private static final String FILENAME = "Audio167132_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used as the max age for loads;
     * the stale test backdates the file by two of these.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * FeedArrays answers getStringArray for these four ids itself, so they need not exist among
     * the app's resources.
     */
    private static final int FILES = 0x7f7f0001, TITLES = 0x7f7f0002, DESCRIPTIONS = 0x7f7f0003,
            TYPES = 0x7f7f0004;
    /**
     * Two items, each with a title, a description and an audio enclosure; expanding the feed entry
     * turns the 2-track arrays into 3 items: Genesis 1, Genesis 2, track1.wav.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>Readings</title><item><title>Genesis 1</title><description>In the beginning"
            + "</description><enclosure url=\"http://127.0.0.1/gen1.mp3\" type=\"audio/mpeg\"/>"
            + "</item><item><title>Genesis 2</title><description>The seventh day</description>"
            + "<enclosure url=\"http://127.0.0.1/gen2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * Static so the shadow, which Robolectric instantiates, can read it; it carries the server's
     * port, which changes with every test.
     */
    static String feedUrl;

    /** The screen's track arrays: a podcast feed and an asset track. */
    @Implements(Resources.class)
    public static class FeedArrays extends ShadowResources {
        /**
         * The wrapped Resources, needed to fall through for every id this shadow does not answer.
         */
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // Calling real.getStringArray would land back in this shadow, so other ids go through
            // the @Direct reflector to the framework's own code.
            switch (id) {
                // Index 0 of every array describes the feed and index 1 the asset track; the four
                // arrays are read position by position, so they must keep the same length and
                // order.
                case FILES: return new String[] {feedUrl, "track1.wav"};
                case TITLES: return new String[] {"Readings", "Psalm 23"};
                case DESCRIPTIONS: return new String[] {"A feed", "The Lord is my shepherd"};
                case TYPES: return new String[] {"podcast", "audio"};
                default: return reflector(ResourcesDirect.class, real).getStringArray(id);
            }
        }
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        String[] getStringArray(int id);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order by receiver; send clears it first, and the expand test reads index
     * 1 as the save that follows the expansion.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a process-wide singleton that outlives each test's application,
        // with the receivers of screens that earlier tests left running: start from a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // With the singleton field set to null, the getInstance(app) call below builds a new
        // manager bound to this test's application.
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these five Audio167132 manager broadcasts plus Audio178010's
        // expanded broadcast.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addAction(Audio178010_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // An IntentFilter matches only intents whose categories it lists, so broadcasts that carry
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system choose a free port, read back later in expand through
        // getAddress().getPort(); a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /feed.xml has a handler, so the /gone.xml path of the failure test gets the
        // server's 404.
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // Sending the exact byte count gives a fixed-length response rather than a chunked
            // one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Both managers keep their current playlist in a static field, which survives into the
        // next test unless cleared.
        Audio167132_PlaylistManager.setCurrentPlaylist(null);
        Audio178010_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The playlist as the screen builds it from its arrays when nothing is to be expanded. */
    private static Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                RuntimeEnvironment.getApplication());
        expander.key = "Audio167132/test_playlist";
        // The expander that expand returns is kept and configured further; build must come after
        // the mode and owner are set.
        expander = expander.expand(new String[] {"track1.wav", "track2.wav", "track3.wav", "track4.wav"},
                new String[] {"Psalm 1", "Psalm 2", "Psalm 3", "Psalm 4"},
                new String[] {"Blessed is the man", "Why do the heathen rage", "Lord, how are they increased",
                        "Hear me when I call"},
                new String[] {"audio", "audio", "audio", "audio"});
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.ownerClassName = "pro.holy.bible.king.james.Audio167132";
        return expander.build();
    }

    /** Runs one intent the way the screen starts the manager, and returns its first broadcast. */
    private Intent send(Intent intent) {
        broadcasts.clear();
        // The service is created so its own setup runs, but onHandleIntent is then called
        // directly, so the work finishes on the test thread before idling.
        Audio167132_PlaylistManager manager = Robolectric
                .buildService(Audio167132_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test if the manager sent nothing; callers that need the later broadcasts read
        // the list themselves.
        assertFalse(broadcasts.isEmpty());
        return broadcasts.get(0);
    }

    private Intent load(String filename, long maxAge) {
        // A file older than maxAge milliseconds comes back as PLAYLIST_NOT_LOADED with status
        // STALE rather than being loaded.
        return send(new Intent(MANAGER + "action.LOAD", null, app, Audio167132_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private Intent save() {
        // Writes whatever setCurrentPlaylist last set, under FILENAME.
        return send(new Intent(MANAGER + "action.SAVE", null, app, Audio167132_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME));
    }

    private Intent expand(String feedPath) {
        // Set before the intent goes out because FeedArrays reads it when the manager looks up
        // FILES.
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + feedPath;
        // SAVE_AFTER_EXPANDING makes the manager also write the result under FILENAME, which
        // arrives as a second broadcast.
        return send(new Intent(MANAGER + "action.EXPAND", null, app, Audio167132_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES).putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private String storedStatus() {
        // The manager records the outcome of its last load or save under STATUS in its own
        // preferences file; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("pro.holy.bible.king.james.Audio167132.PlaylistManager", 0)
                .getString("STATUS", null);
    }

    @Test
    public void savedPlaylistLoadsBackEqual() {
        Playlist playlist = screenPlaylist();
        // Non-default repeat and shuffle modes, a non-zero index and a shuffled order make the
        // round trip test more than the track list.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        Audio167132_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", save().getAction());

        // Cleared so that what follows reads the playlist that load produced, not the object that
        // was saved.
        Audio167132_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = load(FILENAME, ONE_DAY);
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // FRESH because the file was just written, well within the one-day max age.
        assertEquals("FRESH", storedStatus());
        Playlist back = Audio167132_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.items, back.items);
        assertTrue(back.isSamePlaylist(playlist));
        assertEquals(playlist.folder, back.folder);
        assertEquals(playlist.ownerClassName, back.ownerClassName);
        assertEquals(2, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        // hasSameOrder checks that the shuffled order came back too, not just the tracks.
        assertTrue(back.hasSameOrder(playlist));
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStaleAndMissingOneNotFound() {
        Audio167132_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        save();
        // Backdating by two days puts the file past the max age: about 172,800,000 ms against
        // 86,400,000 ms.
        assertTrue(new File(app.getFilesDir(), FILENAME)
                .setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));

        Intent stale = load(FILENAME, ONE_DAY);
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", storedStatus());

        // A name that was never saved gives NOT_FOUND rather than STALE.
        Intent missing = load("Audio167132_missing.json", ONE_DAY);
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingReadsThePodcastFeedIntoItsEpisodesAndSavesThem() {
        Playlist playlist = screenPlaylist();
        Audio167132_PlaylistManager.setCurrentPlaylist(playlist);

        Intent expanded = expand("/feed.xml");
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals(playlist.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist result = Audio167132_PlaylistManager.getCurrentPlaylist();
        // The feed entry is replaced by its 2 episodes and the asset track follows: 2 + 1 = 3
        // items.
        assertEquals(3, result.size());
        assertEquals("http://127.0.0.1/gen1.mp3", result.getItem(0).uri);
        assertEquals("Genesis 2", result.getItem(1).title);
        assertEquals("The seventh day", result.getItem(1).description);
        // The episode is an http URL, so it can be cached; the asset track below is not fetched
        // from the network.
        assertTrue(result.getItem(1).isCacheable());
        assertEquals("track1.wav", result.getItem(2).uri);
        assertTrue(result.getItem(2).isAsset());
        // Expansion keeps the playlist's identity, so it still counts as the same playlist as the
        // one set before.
        assertTrue(result.isSamePlaylist(playlist));

        // saved after expanding: a later start loads the episodes
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals("SAVED", storedStatus());
        // Reloading the file proves that the save held the three expanded items.
        load(FILENAME, ONE_DAY);
        assertEquals(result.items, Audio167132_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void failingFeedGivesErrorExpandingAndKeepsThePlaylist() {
        Playlist playlist = screenPlaylist();
        Audio167132_PlaylistManager.setCurrentPlaylist(playlist);

        // No handler serves /gone.xml, so fetching the feed fails.
        Intent error = expand("/gone.xml");
        assertEquals(MANAGER + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // assertSame: the very object that was set stays current after the failure.
        assertSame(playlist, Audio167132_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandingKeepsTheCurrentTrackAndModes() {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Uses Audio178010's manager with its own resource arrays; FeedArrays passes those ids
        // through to the real resources.
        Audio178010_PlaylistManager.setCurrentPlaylist(playlist);
        // The action prefix comes from the manager itself, and no FILENAME or SAVE_AFTER_EXPANDING
        // extra is given.
        Intent intent = new Intent(Audio178010_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app,
                Audio178010_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio178010_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio178010_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio178010_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio178010_track_types);
        // Cleared by hand because send is tied to Audio167132's manager.
        broadcasts.clear();
        Robolectric.buildService(Audio178010_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Audio178010_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        Playlist result = Audio178010_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, result.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, result.repeatMode);
        // Shuffle mode was never set on this playlist, and it stays at SEQUENTIAL after expansion.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, result.shuffleMode);
    }

    @Test
    public void expandingHandsAudioServiceTheExpandedPlaylist() {
        // Created before expanding so a live AudioService exists to be handed the playlist; it is
        // destroyed only after its playlist has been read.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        Audio167132_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        expand("/feed.xml");
        Playlist handed = service.get().getPlaylist();
        service.destroy();
        // The service must hold the manager's current playlist object itself, not a copy.
        assertSame(Audio167132_PlaylistManager.getCurrentPlaylist(), handed);
    }

    @Test
    public void repeatModesDecideWhereAdvancingGoes() {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(3);
        // At the last index (3 of 0..3) with the default repeat mode, advance returns false and
        // the index stays put.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 3 to 0, and previous wraps back from 0 to 3.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats only on a COMPLETED advance; a MANUAL advance still moves on, from 1
        // to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeRepeating() {
        Playlist playlist = screenPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Shuffling after choosing index 2 puts track 2 first in the shuffled order, as the wrap
        // back to 2 below shows.
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        List<Integer> order = new ArrayList<>();
        // Advances until advance returns false; the set rejects an index already seen, so any
        // repeat fails the test.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            order.add(playlist.getCurrentIndex());
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // The starting track plus every index reached cover all four tracks.
        assertEquals(4, played.size());
        assertEquals(order.get(order.size() - 1), Integer.valueOf(playlist.getCurrentIndex()));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // With ALL_TRACKS the shuffled order wraps to its first track, 2, and previous from there
        // returns to the order's last track rather than an adjacent index.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertNotEquals(2, playlist.getCurrentIndex());
        assertEquals(order.get(order.size() - 1), Integer.valueOf(playlist.getCurrentIndex()));
    }
}
