package pro.holy.bible.king.james;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the app's own screens and other apps' links.
 */
public final class IntentUtils {
	static final String NAVIGATION_PAGE = "pro.holy.bible.king.james.NAVIGATION_PAGE";

	/**
	 * The store this build is for: "google" (Google Play), "amazon" or "samsung". The app sets it
	 * from {@code R.string.market_store} when it opens a store entry.
	 */
	static String marketStore = "google";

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
			// The host is a simple class name taken in the app's package: host Screen loads
			// <package>.Screen.
			Class<?> screen = Class.forName(context.getPackageName() + "." + className);
			if (android.app.Activity.class.isAssignableFrom(screen)) {
				Intent intent = new Intent(context, screen);
				if (page != null) {
					intent.putExtra(NAVIGATION_PAGE, page);
				}
				context.startActivity(intent);
			} else {
				// Set before runIntent runs, so from here on isAmazonMarket and isSamsungMarket
				// answer for this build.
				marketStore = context.getString(R.string.market_store);
				// Needs a public no-argument constructor and a public runIntent(Context). A
				// missing one, or anything runIntent throws, ends in the catch and returns false.
				screen.getMethod("runIntent", Context.class).invoke(screen.newInstance(), context);
			}
			return true;
		} catch (Exception e) {
			// startActivity failures, such as an undeclared activity, also end here as false.
			return false;
		}
	}

	/** Views a URL in whichever app takes it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) throws ActivityNotFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof android.app.Activity)) {
			// Starting an activity from a context that is not an Activity needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Whether this build is for the Amazon Appstore. */
	public static boolean isAmazonMarket() {
		return "amazon".equals(marketStore);
	}

	/** Whether this build is for Samsung's Galaxy Store. */
	public static boolean isSamsungMarket() {
		return "samsung".equals(marketStore);
	}

	/** The package a Google Play sublink ({@code details?id=<package>}) names, or null. */
	private static String getPackageId(String sublink) {
		if (sublink == null || !sublink.startsWith("details?")) {
			return null;
		}
		String id = Uri.parse("market://" + sublink).getQueryParameter("id");
		return id == null || id.isEmpty() ? null : id;
	}

	/**
	 * The Amazon Appstore path for a Google Play sublink ({@code android?p=<package>}, to follow
	 * {@code amzn://apps/} or the store's web address), or "" when it cannot be mapped.
	 */
	public static String getAmazonId(String sublink) {
		String id = getPackageId(sublink);
		return id == null ? "" : "android?p=" + id;
	}

	/**
	 * The Galaxy Store link for a Google Play sublink: the store app's link when an app takes it,
	 * else the store's web page; "" when the sublink cannot be mapped.
	 */
	public static String getSamsungLink(Context context, String sublink) {
		String id = getPackageId(sublink);
		if (id == null) {
			return "";
		}
		String link = "samsungapps://ProductDetail/" + id;
		// resolveActivity returns null when no installed app takes the samsungapps scheme.
		if (new Intent(Intent.ACTION_VIEW, Uri.parse(link)).resolveActivity(context.getPackageManager()) == null) {
			link = "https://galaxystore.samsung.com/detail/" + id;
		}
		return link;
	}

	/**
	 * Opens a store link in the store's app, or its web page when no app takes the store URI; a
	 * toast tells when neither can be opened.
	 */
	public static void openMarketLink(Context context, String marketUri, String webUrl) {
		try {
			openUrl(context, marketUri);
		} catch (ActivityNotFoundException e) {
			try {
				// Reached only when no app takes marketUri.
				openUrl(context, webUrl);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** The intent for an external URI: sms and smsto links send a message, the others view. */
	public static Intent createIntent(Uri uri, String scheme) {
		// scheme comes in apart from uri and is compared case-sensitively.
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}
}
