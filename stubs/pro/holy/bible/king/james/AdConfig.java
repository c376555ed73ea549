package pro.holy.bible.king.james;

/**
 * Stand-in for the ad network's settings: ads are off.
 */
public final class AdConfig {
	private AdConfig() {
	}

	public static final class AdSettingsDefaults {
		/** No ad type: ads are off. */
		public static final int adType = 0;

		private AdSettingsDefaults() {
		}
	}
}
