package pro.holy.bible.king.james;

import android.content.Intent;
import android.net.Uri;

/**
 * Makes the URIs that the screens hand to other apps.
 */
public final class IntentFactory {
	private IntentFactory() {
	}

	/** The URI to start for a link; the code names the caller's kind of link and leaves the URI as it is. */
	public static Uri buildUri(Uri uri, int code) {
		return uri;
	}

	/**
	 * The URI another app takes for a link: an {@code intent:} link gives its data URI, any other
	 * link stands as it is. Throws when the intent link can't be parsed.
	 */
	public static Uri toExternalUri(Uri uri) throws Exception {
		if ("intent".equals(uri.getScheme())) {
			// A malformed link makes parseUri throw URISyntaxException, which leaves this method
			// as it is.
			Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
			if (data == null) {
				// An intent link without data gives another app nothing to open, so it fails like
				// an unparsable one.
				throw new IllegalArgumentException("no data in " + uri);
			}
			return data;
		}
		return uri;
	}
}
