package pro.holy.bible.king.james;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by key (a track's uri): each one's CacheItem (state, file, downloaded)
 * and the playback position kept for it. AudioCacheLoader reads a map from its file and
 * AudioCacheSaver writes it back as JSON. The methods are synchronized because the saver reads
 * a map on its worker thread while AudioCacheService changes it on the main thread; the
 * listeners are called outside the lock.
 */
public class AudioCacheMap {

    /** Told whether a cached file that the map deleted is gone. */
    public interface MapDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A map that stands for "no cache"; AudioCacheService never writes into it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The downloaded files, in the app's folder on external storage. */
    private static final String DIRECTORY = "Android/data/pro.holy.bible.king.james/files/audio_cache";

    public CacheBinding.StatusListener statusListener;
    public MapDeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();
    private final Map<String, Integer> progress = new HashMap<>();

    public AudioCacheMap(MapDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** The entry, or an empty item for a key that has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the state, adding the entry if there is none, and tells the status listener. */
    public void setState(String key, CacheItem.CacheState state) {
        // A null or empty key or a null state is ignored, and the listener is not told.
        if (key == null || key.length() == 0 || state == null) {
            return;
        }
        // Only the write holds the lock. The listener is called after the lock is released, so a
        // listener that waits on another thread using this map can't deadlock with it.
        synchronized (this) {
            entry(key).state = state;
        }
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call is never called through null.
        CacheBinding.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Whether the key's file has been downloaded (whether it is still on disk is not checked). */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null && key.length() > 0) {
            entry(key).downloaded = downloaded;
        }
    }

    /** The full path of the key's file; empty when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null || item.filePath == null || item.filePath.length() == 0) {
            return "";
        }
        File file = new File(item.filePath);
        // Relative paths, as written by createFilePath's callers or read from JSON, are taken
        // inside getDirectory(). Absolute ones are used as they are.
        return file.isAbsolute() ? file.getPath() : new File(getDirectory(), item.filePath).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        if (key != null && key.length() > 0) {
            entry(key).filePath = path != null ? path : "";
        }
    }

    /** The playback position (ms) kept for the key. */
    public synchronized void setProgress(String key, int position) {
        if (key != null && key.length() > 0) {
            progress.put(key, position);
        }
    }

    public synchronized int getProgress(String key) {
        Integer position = key != null ? progress.get(key) : null;
        return position != null ? position : 0;
    }

    /** The folder the downloaded files go to. */
    public String getDirectory() {
        // Recomputed on every call, so it follows the external storage root the system reports at
        // that time.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A path in the cache folder for the key's file: the name the URL gives, after the key's hash
     * so that two URLs ending in the same name get two files.
     */
    public String createFilePath(String key) {
        // The key must not be null (hashCode). Example: a key ending "/psalm1.mp3" whose hash is
        // -1 gives "ffffffff_psalm1.mp3". toHexString prints negative hashes unsigned, with no
        // minus sign. Two keys with equal hash and name still share one file.
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes in the other map's entries. A key this map lacks is copied; for a key in both, the
     * other map's entry replaces this one when only the other's file is downloaded. When both
     * have a downloaded file and the files differ, the other's is a second copy of the same track:
     * it is deleted and the delete callback told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // A null map is ignored. Merging a map into itself would change nothing.
        if (other == null || other == this) {
            return;
        }
        List<String[]> duplicates = new ArrayList<>();
        Map<String, CacheItem> otherItems;
        Map<String, Integer> otherProgress;
        // The other map is copied under its own lock alone, and this map's lock is taken only
        // after that one is released. Two maps merging into each other at once therefore can't
        // deadlock.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
            otherProgress = new HashMap<>(other.progress);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                String key = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem ours = items.get(key);
                // Theirs wins only for a key we lack, or when only theirs is downloaded. Otherwise
                // our entry and our progress stay. Their progress comes along only with their
                // entry.
                if (ours == null || (!ours.downloaded && theirs.downloaded)) {
                    // Copied so the two maps never share a CacheItem that one could change under
                    // the other.
                    items.put(key, copy(theirs));
                    Integer position = otherProgress.get(key);
                    if (position != null) {
                        progress.put(key, position);
                    }
                } else if (ours.downloaded && theirs.downloaded
                        && !ours.filePath.equals(theirs.filePath) && theirs.filePath.length() > 0) {
                    // Only their file is deleted. Our entry stays, and theirs is not taken over.
                    duplicates.add(new String[] {key, theirs.filePath});
                }
            }
        }
        // Deleting and calling back happen outside the lock, because disk work and the callback
        // may be slow or re-enter this map.
        for (String[] duplicate : duplicates) {
            File file = new File(duplicate[1]);
            // A file that is already gone counts as deleted.
            boolean deleted = !file.exists() || file.delete();
            MapDeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onFileDeleted(duplicate[0], duplicate[1], deleted);
            }
        }
    }

    public synchronized int size() {
        return items.size();
    }

    /** The map as JSON: {"key": {"state", "filePath", "downloaded", "progress"}, ...}. */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            // The enum name is what fromJson's valueOf reads back.
            value.put("state", item.state.name());
            value.put("filePath", item.filePath);
            value.put("downloaded", item.downloaded);
            // getProgress re-enters the lock this thread already holds. A key with no stored
            // position is written as 0.
            value.put("progress", getProgress(entry.getKey()));
            json.put(entry.getKey(), value);
        }
        return json;
    }

    /** A map read back from toJson's form. */
    public static AudioCacheMap fromJson(JSONObject json, MapDeleteCallback deleteCallback)
            throws JSONException {
        AudioCacheMap map = new AudioCacheMap(deleteCallback);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value must be an object. Any other value makes getJSONObject throw, and the
            // whole read fails.
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(value.optString("state", CacheItem.CacheState.NONE.name()));
            // Missing fields fall back to NONE, "" and false, so a partial entry still loads.
            item.filePath = value.optString("filePath", "");
            item.downloaded = value.optBoolean("downloaded", false);
            map.items.put(key, item);
            int position = value.optInt("progress", 0);
            // Zero is not stored, since getProgress answers 0 for a key without a position. A
            // round trip therefore gives the same answers.
            if (position != 0) {
                map.progress.put(key, position);
            }
        }
        return map;
    }

    /**
     * Callers hold the lock. Any setter that goes through here adds the key when it is missing.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Progress is not part of a CacheItem; mergeFrom carries it over separately.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.filePath = item.filePath;
        copy.downloaded = item.downloaded;
        return copy;
    }
}
