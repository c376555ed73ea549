package pro.holy.bible.king.james;

/**
 * What a bound AudioCacheService answers about its current cache map: whether a track (by its
 * uri, the cache key) has an entry, whether its file is downloaded, where that file is, and the
 * whole entry.
 */
public interface CacheBinding {

    /** Told of every change of a cache item's state. */
    interface StatusListener {
        /**
         * key is the track's uri, the same key the query methods take.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean hasEntry(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    CacheItem getItem(String key);
}
