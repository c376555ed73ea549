package pro.holy.bible.king.james;

/**
 * Stand-in for the ad network: no ad is ever loaded or shown.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would load the screen's ads. */
	public static void load() {
	}

	/** Would resume the ads when the screen restarts. */
	public static void resume() {
	}
}
