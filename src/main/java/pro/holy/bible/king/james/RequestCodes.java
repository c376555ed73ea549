package pro.holy.bible.king.james;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one different from the others, so that
 * PendingIntents for different tracks or actions never replace each other.
 */
public final class RequestCodes {
    /** The codes start above the screens' own fixed request codes (1, 2, 3 and 50). */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
