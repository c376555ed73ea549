package pro.holy.bible.king.james;

/**
 * Answers a {@link TrackInfoTask}, on the main thread.
 */
public interface TrackInfoListener {
    /** The track's tags, or null when its file could not be read. */
    void onTrackInfo(TrackMetadata metadata);
}
