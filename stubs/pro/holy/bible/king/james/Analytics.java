package pro.holy.bible.king.james;

import android.util.Log;

/**
 * Stand-in for the analytics service: records nothing beyond a log line.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.d(TAG, category + " / " + action + " / " + label);
	}

	public static void trackScreen(String screen) {
		Log.d(TAG, "screen " + screen);
	}

	public static void commit() {
	}

	public static void dispatch() {
	}
}
