package pro.holy.bible.king.james;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's own screens and other apps' links.
 */
public final class IntentUtils {
	static final String NAVIGATION_PAGE = "pro.holy.bible.king.james.NAVIGATION_PAGE";

	private IntentUtils() {
	}

	/**
	 * Opens an internal URI, {@code andromo://<screen class>[/page]}: the host names a screen of the
	 * app, the path a page of its folder. Returns false when no such screen can be opened.
	 */
	public static boolean openInternalUri(Context context, Uri uri) {
		String page = uri.getPath();
		return openScreen(context, uri.getHost(), page == null || page.isEmpty() || page.equals("/") ? null : page);
	}

	/**
	 * Opens a screen class of the app: an Activity is started, with the page as its navigation
	 * extra; any other entry, such as a store link, is run through its {@code runIntent(Context)}.
	 */
	static boolean openScreen(Context context, String className, String page) {
		if (className == null || className.isEmpty()) {
			return false;
		}
		try {
			Class<?> screen = Class.forName(context.getPackageName() + "." + className);
			if (android.app.Activity.class.isAssignableFrom(screen)) {
				Intent intent = new Intent(context, screen);
				if (page != null) {
					intent.putExtra(NAVIGATION_PAGE, page);
				}
				context.startActivity(intent);
			} else {
				screen.getMethod("runIntent", Context.class).invoke(screen.newInstance(), context);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Views a URL in whichever app takes it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) throws ActivityNotFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** The intent for an external URI: sms and smsto links send a message, the others view. */
	public static Intent createIntent(Uri uri, String scheme) {
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}
}
