package pro.holy.bible.king.james;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.IntentService;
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
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ModelSweepTmpTest.FeedResources.class)
public class ModelSweepTmpTest {
    static final int FILES = 0x7f7f0001, TITLES = 0x7f7f0002, DESCS = 0x7f7f0003, TYPES = 0x7f7f0004;
    static String feedUrl;

    @Implements(Resources.class)
    public static class FeedResources extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            switch (id) {
                case FILES: return new String[] {feedUrl, "track1.wav"};
                case TITLES: return new String[] {"Feed", "Track 1"};
                case DESCS: return new String[] {"A feed", "A track"};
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

    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Pod</title>"
            + "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://example.invalid/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Ep 2</title><description>Second</description><enclosure url=\"http://example.invalid/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    List<Intent> got = new ArrayList<>();

    @Test
    public void sweep() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", ex -> {
            byte[] b = RSS.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.createContext("/bad.xml", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder report = new StringBuilder();
        File dir = new File("/work/main/src/main/java/pro/holy/bible/king/james");
        String[] names = dir.list((d, n) -> n.endsWith("_PlaylistManager.java"));
        java.util.Arrays.sort(names);
        for (String n : names) {
            String cls = n.replace(".java", "");
            String id = cls.replace("_PlaylistManager", "");
            try {
                String r = one(app, Class.forName("pro.holy.bible.king.james." + cls), id, base);
                if (!r.isEmpty()) report.append(cls).append(": ").append(r).append('\n');
            } catch (Throwable t) {
                report.append(cls).append(": EXC ").append(t).append('\n');
            }
        }
        server.stop(0);
        System.out.println("SWEEP-REPORT\n" + report + "SWEEP-END");
    }

    String one(Application app, Class<?> c, String id, String base) throws Exception {
        StringBuilder out = new StringBuilder();
        String act = "pro.holy.bible.king.james." + id + ".PlaylistManager.action.";
        String bc = "pro.holy.bible.king.james." + id + ".PlaylistManager.broadcast.";
        String ex = "pro.holy.bible.king.james.PlaylistManager.extra.";
        got.clear();
        BroadcastReceiver rec = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { got.add(intent); }
        };
        IntentFilter f = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) f.addAction(bc + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(rec, f);
        Method setter = null, getter = null;
        for (Method m : c.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) continue;
            m.setAccessible(true);
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class && m.getReturnType() == void.class) setter = m;
            if (m.getParameterCount() == 0 && m.getReturnType() == Playlist.class) getter = m;
        }
        if (setter == null || getter == null) return "no setter/getter";
        Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        String file = id + "_sweep.json";
        new File(app.getFilesDir(), file).delete();

        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.key = id + "/playlist";
        e.expand(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"da", "db"}, new String[] {"audio", "audio"});
        Playlist p = e.build();
        setter.invoke(null, p);

        // SAVE
        run(c, handle, new Intent(act + "SAVE").putExtra(ex + "FILENAME", file));
        expect(out, "save", app, id, "SAVED", bc + "PLAYLIST_SAVED");
        if (!new File(app.getFilesDir(), file).exists()) out.append("[save: no file] ");
        // LOAD fresh
        setter.invoke(null, (Playlist) null);
        run(c, handle, new Intent(act + "LOAD").putExtra(ex + "FILENAME", file).putExtra(ex + "MAX_AGE_MILLISECS", 86400000L));
        expect(out, "fresh", app, id, "FRESH", bc + "PLAYLIST_LOADED");
        Playlist q = (Playlist) getter.invoke(null);
        if (q == null || !q.items.equals(p.items) || !p.id.equals(q.id)) out.append("[fresh: playlist differs] ");
        // LOAD stale
        new File(app.getFilesDir(), file).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run(c, handle, new Intent(act + "LOAD").putExtra(ex + "FILENAME", file).putExtra(ex + "MAX_AGE_MILLISECS", 86400000L));
        expect(out, "stale", app, id, "STALE", bc + "PLAYLIST_NOT_LOADED");
        if (!got.isEmpty() && !"STALE".equals(got.get(got.size() - 1).getStringExtra(ex + "STATUS"))) out.append("[stale: extra status " + got.get(got.size() - 1).getStringExtra(ex + "STATUS") + "] ");
        // LOAD with max age 0 accepts old
        run(c, handle, new Intent(act + "LOAD").putExtra(ex + "FILENAME", file).putExtra(ex + "MAX_AGE_MILLISECS", 0L));
        expect(out, "age0", app, id, "FRESH", bc + "PLAYLIST_LOADED");
        // LOAD missing
        run(c, handle, new Intent(act + "LOAD").putExtra(ex + "FILENAME", "missing.json").putExtra(ex + "MAX_AGE_MILLISECS", 86400000L));
        expect(out, "missing", app, id, "NOT_FOUND", bc + "PLAYLIST_NOT_LOADED");
        // EXPAND good
        new File(app.getFilesDir(), file).delete();
        setter.invoke(null, p);
        feedUrl = base + "/feed.xml";
        run(c, handle, new Intent(act + "EXPAND").putExtra(ex + "FILENAME", file).putExtra(ex + "SAVE_AFTER_EXPANDING", true)
                .putExtra(ex + "FILES_RES_ID", FILES).putExtra(ex + "TITLES_RES_ID", TITLES)
                .putExtra(ex + "DESCRIPTIONS_RES_ID", DESCS).putExtra(ex + "TRACK_TYPES_RES_ID", TYPES));
        String st = status(app, id);
        if (!"SAVED".equals(st)) out.append("[expand: status " + st + "] ");
        boolean sawExp = false;
        for (Intent i : got) if ((bc + "PLAYLIST_EXPANDED").equals(i.getAction())) sawExp = true;
        if (!sawExp) out.append("[expand: no PLAYLIST_EXPANDED, got " + actions() + "] ");
        q = (Playlist) getter.invoke(null);
        if (q == null || q.size() != 3 || !"http://example.invalid/1.mp3".equals(q.getItem(0).uri) || !"Ep 2".equals(q.getItem(1).title)) out.append("[expand: playlist " + (q == null ? null : q.size()) + "] ");
        if (q != null && !p.id.equals(q.id)) out.append("[expand: id " + q.id + "] ");
        if (!new File(app.getFilesDir(), file).exists()) out.append("[expand: not saved] ");
        // EXPAND bad
        setter.invoke(null, p);
        feedUrl = base + "/bad.xml";
        run(c, handle, new Intent(act + "EXPAND").putExtra(ex + "FILENAME", file)
                .putExtra(ex + "FILES_RES_ID", FILES).putExtra(ex + "TITLES_RES_ID", TITLES)
                .putExtra(ex + "DESCRIPTIONS_RES_ID", DESCS).putExtra(ex + "TRACK_TYPES_RES_ID", TYPES));
        expect(out, "badfeed", app, id, "ERROR_EXPANDING", bc + "ERROR");
        if (getter.invoke(null) != p) out.append("[badfeed: playlist replaced] ");
        // extras
        setter.invoke(null, p);
        run(c, handle, new Intent(act + "SAVE").putExtra(ex + "FILENAME", file));
        if (got.size() == 1 && !file.equals(got.get(0).getStringExtra(ex + "FILENAME"))) out.append("[saved: filename extra] ");
        run(c, handle, new Intent(act + "LOAD").putExtra(ex + "FILENAME", file).putExtra(ex + "MAX_AGE_MILLISECS", 86400000L));
        if (got.size() == 1 && (!p.id.equals(got.get(0).getStringExtra(ex + "PLAYLIST_ID")) || !file.equals(got.get(0).getStringExtra(ex + "FILENAME")))) out.append("[loaded: extras] ");
        run(c, handle, new Intent(act + "LOAD").putExtra(ex + "FILENAME", "missing.json").putExtra(ex + "MAX_AGE_MILLISECS", 86400000L));
        if (got.size() == 1 && (!"missing.json".equals(got.get(0).getStringExtra(ex + "FILENAME")) || !"NOT_FOUND".equals(got.get(0).getStringExtra(ex + "STATUS")))) out.append("[notloaded: extras] ");
        setter.invoke(null, p);
        feedUrl = base + "/feed.xml";
        run(c, handle, new Intent(act + "EXPAND").putExtra(ex + "FILENAME", file)
                .putExtra(ex + "FILES_RES_ID", FILES).putExtra(ex + "TITLES_RES_ID", TITLES)
                .putExtra(ex + "DESCRIPTIONS_RES_ID", DESCS).putExtra(ex + "TRACK_TYPES_RES_ID", TYPES));
        expect(out, "expand-nosave", app, id, "EXPANDED", bc + "PLAYLIST_EXPANDED");
        if (got.size() == 1 && !p.id.equals(got.get(0).getStringExtra(ex + "PLAYLIST_ID"))) out.append("[expanded: id extra] ");
        // errors
        run(c, handle, new Intent(act + "LOAD").putExtra(ex + "FILENAME", "").putExtra(ex + "MAX_AGE_MILLISECS", 86400000L));
        out.append(sig("emptyname", app, id));
        java.nio.file.Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "{nope".getBytes());
        run(c, handle, new Intent(act + "LOAD").putExtra(ex + "FILENAME", "bad.json").putExtra(ex + "MAX_AGE_MILLISECS", 86400000L));
        out.append(sig("corrupt", app, id));
        setter.invoke(null, (Playlist) null);
        run(c, handle, new Intent(act + "SAVE").putExtra(ex + "FILENAME", file));
        out.append(sig("savenull", app, id));
        run(c, handle, new Intent(act + "EXPAND").putExtra(ex + "FILENAME", file)
                .putExtra(ex + "FILES_RES_ID", FILES).putExtra(ex + "TITLES_RES_ID", TITLES)
                .putExtra(ex + "DESCRIPTIONS_RES_ID", DESCS).putExtra(ex + "TRACK_TYPES_RES_ID", TYPES));
        out.append(sig("expandnull", app, id));
        // cancel then load in the same instance
        got.clear();
        Intent cancel = new Intent(act + "CANCEL");
        IntentService s = (IntentService) Robolectric.buildService((Class) c, cancel).create().get();
        s.onStartCommand(cancel, 0, 1);
        Intent load = new Intent(act + "LOAD").putExtra(ex + "FILENAME", file).putExtra(ex + "MAX_AGE_MILLISECS", 0L);
        handle.invoke(s, load);
        shadowOf(Looper.getMainLooper()).idle();
        out.append(sig("cancel", app, id));
        // future timestamp
        new File(app.getFilesDir(), file).setLastModified(System.currentTimeMillis() + 3600000L);
        run(c, handle, new Intent(act + "LOAD").putExtra(ex + "FILENAME", file).putExtra(ex + "MAX_AGE_MILLISECS", 86400000L));
        out.append(sig("future", app, id));
        // static helpers
        for (Method m : c.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class<?> t = m.getParameterTypes()[0];
            if (!t.isAssignableFrom(android.content.ContextWrapper.class)) continue;
            m.setAccessible(true);
            StringBuilder b = new StringBuilder();
            for (String sx : new String[] {"LOADING", "EXPANDING", "SAVING", "FRESH"}) {
                app.getSharedPreferences("pro.holy.bible.king.james." + id + ".PlaylistManager", 0).edit().putString("STATUS", sx).commit();
                Object r = m.invoke(null, app);
                b.append(sx.charAt(0)).append(r instanceof Boolean ? ((Boolean) r ? "1" : "0") : String.valueOf(r));
            }
            out.append("<" + m.getReturnType().getSimpleName() + " " + b + ">");
        }
        for (Method m : c.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || m.getReturnType() != Intent.class) continue;
            m.setAccessible(true);
            Object[] args = new Object[m.getParameterCount()];
            for (int i = 0; i < args.length; i++) args[i] = m.getParameterTypes()[i] == String.class ? "f.json" : app;
            Intent it = (Intent) m.invoke(null, args);
            out.append("<intent " + it.getAction().replace(act, "") + " " + it.getStringExtra(ex + "FILENAME") + " " + it.getLongExtra(ex + "MAX_AGE_MILLISECS", -1) + " " + it.getComponent().getClassName().endsWith(c.getSimpleName()) + ">");
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(rec);
        return out.toString();
    }

    void run(Class<?> c, Method handle, Intent intent) throws Exception {
        got.clear();
        IntentService s = (IntentService) Robolectric.buildService((Class) c, intent).create().get();
        handle.invoke(s, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String sig(String what, Application app, String id) {
        return "{" + what + " " + status(app, id) + " " + actions().trim() + "} ";
    }

    String actions() {
        StringBuilder b = new StringBuilder();
        for (Intent i : got) b.append(i.getAction().replaceAll(".*broadcast\\.", "")).append('/').append(i.getStringExtra("pro.holy.bible.king.james.PlaylistManager.extra.STATUS")).append(' ');
        return b.toString();
    }

    String status(Application app, String id) {
        return app.getSharedPreferences("pro.holy.bible.king.james." + id + ".PlaylistManager", 0).getString("STATUS", null);
    }

    void expect(StringBuilder out, String what, Application app, String id, String st, String action) {
        String s = status(app, id);
        if (!st.equals(s)) out.append("[" + what + ": status " + s + "] ");
        if (got.size() != 1 || !action.equals(got.get(0).getAction())) out.append("[" + what + ": broadcasts " + actions() + "] ");
    }
}
