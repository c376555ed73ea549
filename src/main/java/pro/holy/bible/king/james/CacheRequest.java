package pro.holy.bible.king.james;

/**
 * A cache request that a screen keeps while the audio cache service it is meant for is bound;
 * the screen drops it when the service goes away.
 */
public class CacheRequest {
}
