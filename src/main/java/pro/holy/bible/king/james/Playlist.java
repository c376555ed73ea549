package pro.holy.bible.king.james;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with the current track, the shuffle order and the repeat and shuffle modes.
 * Built by a {@link PlaylistExpander} from the screen's arrays (a podcast feed among them is
 * expanded into its episodes), stored as JSON by a {@link PlaylistLoader}.
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** How the screen's tracks are loaded: AUTOMATIC, from the screen's arrays. */
    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: MANUAL (the user asked for the next track) or COMPLETED (the
     * current track played to its end; with RepeatMode.ONE_TRACK it is played again).
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    /** The asset folder of the screen's asset tracks; empty for the assets' root. */
    public String folder;
    /** The screen that shows this playlist. */
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /** The audio service's state while it plays this playlist, as the screens show it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    int currentIndex = -1;
    /** Where the current track was, in milliseconds. */
    public int currentPosition;
    /** A permutation of the item indexes, followed while the shuffle mode is SHUFFLE. */
    private int[] shuffleOrder = new int[0];
    private final Random random = new Random();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Whether the screen's arrays hold a track to expand (a podcast feed), so that its playlist
     * is loaded and expanded by its playlist manager instead of built at once.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable()
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare playlists. A playlist keeps no shared state, so
     * there is nothing to refresh.
     */
    public static void prepare() {
    }

    /** Same playlist: the same id (the same screen's list, loaded or expanded anew). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same object, or a playlist in the same shuffle order. */
    public boolean hasSameOrder(Playlist other) {
        return this == other || (other != null && Arrays.equals(shuffleOrder, other.shuffleOrder));
    }

    public int size() {
        return items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index (its key in the audio cache); null out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 while no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new shuffle order; the current track comes first in it. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /** The position of the current track in the play order. */
    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (shuffleOrder.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder[position] : position;
    }

    /**
     * Moves to the next track of the play order. A completed track is played again while the
     * repeat mode is ONE_TRACK; after the last track the order starts over while it is
     * ALL_TRACKS, and otherwise there is no next track. Returns false when there is none (the
     * current track stays).
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first track it goes to the last
     * while the repeat mode is ALL_TRACKS. Returns false when there is none.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist from a screen's track arrays. A track whose type is expandable (a
     * podcast feed) is read over HTTP and stands in the playlist as the feed's episodes.
     */
    public static class PlaylistExpander {
        /** The playlist's id and the asset folder of its tracks. */
        public String key;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        /** The tracks come from {@link #fromResources}; the context is not kept. */
        public PlaylistExpander(Context context) {
            this("", "");
        }

        /** Expands anew the playlist of that id and title. */
        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /** Reads the four arrays and adds their tracks, see {@link #expand}. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry of files, with its title, description and type at the same
         * index. Each feed track adds the feed's episodes; a feed that can't be read or parsed
         * fails the expansion, and build() then returns null. Returns this expander.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
                    if (type.isExpandable()) {
                        items.addAll(readFeed(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w("Playlist", "Unable to expand the playlist", e);
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /** The episodes of an RSS feed: each item's enclosure url, title and description. */
        private List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    return parseFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        private List<AudioItem> parseFeed(XmlPullParser parser)
                throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            String itemTitle = null;
            String itemDescription = null;
            String itemUrl = null;
            boolean inItem = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = "";
                        itemDescription = "";
                        itemUrl = null;
                    } else if (inItem && "title".equals(name)) {
                        itemTitle = parser.nextText();
                    } else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if (inItem && "enclosure".equals(name)) {
                        itemUrl = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (!TextUtils.isEmpty(itemUrl)) {
                        episodes.add(new AudioItem(itemUrl, itemTitle, itemDescription,
                                AudioItem.TrackType.AUDIO));
                    }
                }
            }
            return episodes;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started expanding yet. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(key, title);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.folder = key;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.setCurrentIndex(currentIndex);
            playlist.currentPosition = currentPosition;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's files directory.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last modified (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            try {
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                    json = new JSONObject(bytes.toString("UTF-8"));
                } finally {
                    in.close();
                }
                timestamp = file.lastModified();
                finish();
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** The loaded playlist; null unless a load has finished. */
        public Playlist getPlaylist(Context context) throws IOException {
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    state = LoaderState.FAILED;
                    throw new IOException(e);
                }
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** A cancel that came while running stays. */
        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("loadMode", playlist.loadMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.shuffleOrder) {
                order.put(index);
            }
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null),
                    json.optString("title", null));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.category = json.optString("category", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null),
                        track.optString("title", null), track.optString("description", null),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            playlist.shuffleOrder = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder[i] = order.getInt(i);
            }
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
