package pro.holy.bible.king.james;

/**
 * One entry of the audio cache: the state of a track's download or playback and the file it is
 * kept in.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR, CANCELLED, STREAMING, PLAYING, PAUSED,
        STOPPED
    }

    /**
     * An item starts as NONE and not downloaded until the service sets it.
     */
    public CacheState state = CacheState.NONE;
    /** The cached file's name inside the cache directory; empty while nothing is stored. */
    public String filePath = "";
    public boolean downloaded;

    /** The item for a key that is not in the cache. */
    public static CacheItem empty() {
        // A new instance on every call, so a caller changing its fields changes no shared object.
        return new CacheItem();
    }
}
