package pro.holy.bible.king.james;

import android.net.Uri;

/**
 * Tells kinds of links apart and formats them for messages.
 */
public final class UriUtils {
	/** Longest link shown in a message before it is cut. */
	static final int MAX_DISPLAY_LENGTH = 60;

	private UriUtils() {
	}

	/** A link to a screen of this app: {@code andromo://<screen class>[/page]}. */
	public static boolean isInternalUri(Uri uri) {
		return uri != null && "andromo".equals(uri.getScheme());
	}

	public static boolean isWebUri(Uri uri) {
		String scheme = uri == null ? null : uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/** The tel: URI of a phone link, with only the number kept. */
	public static Uri getPhoneNumber(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		return Uri.fromParts("tel", number == null ? "" : number.replaceAll("[^0-9+*#,;]", ""), null);
	}

	public static String toDisplayString(Uri uri) {
		return uri == null ? "" : formatForDisplay(uri.toString());
	}

	/** Cuts a long link to {@link #MAX_DISPLAY_LENGTH} characters with an ellipsis. */
	public static String formatForDisplay(String text) {
		if (text == null) {
			return "";
		}
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}
}
