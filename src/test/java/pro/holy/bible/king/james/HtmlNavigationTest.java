/*
 * Robolectric tests of the HTML screens. Link handling is tested by calling the WebView client's
 * shouldOverrideUrlLoading directly and then checking which activity was started or which toast
 * appeared. Fake handlers for tel and mailto are registered in the shadow package manager, and
 * checkActivities(true) makes an unresolvable startActivity throw. Refresh and back are checked
 * through the load history and the goBack count that the WebView shadow records.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Links, refresh, back and the options menu of an HTML screen, through the launcher screen
 * Html52871 as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlNavigationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Html52871 launch() {
		// Html52871 gets the intent the launcher would send for this package.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Html52871.class, launch).setup().get();
	}

	private static WebView webView(Html52871 screen) {
		return screen.findViewById(R.id.webView1);
	}

	/**
	 * Returns the client's answer: true means the screen handles the URL itself instead of letting
	 * the WebView load it.
	 */
	private static boolean click(Html52871 screen, String url) {
		WebView webView = webView(screen);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		return client.shouldOverrideUrlLoading(webView, url);
	}

	/** Lets another app take the action for links of the scheme. */
	private void addTaker(String action, String scheme) throws Exception {
		// Registers an activity with a filter for the action, the default category and the scheme,
		// so an intent for that scheme resolves.
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		ComponentName taker = new ComponentName("org.example.taker", "org.example.taker." + scheme);
		packageManager.addActivityIfNotPresent(taker);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packageManager.addIntentFilterForActivity(taker, filter);
	}

	@Test
	public void internalLinkStartsItsScreenAndAnUnknownOneSaysSo() {
		Html52871 screen = launch();
		// An andromo link with a known screen name starts that screen's class. An unknown name
		// starts nothing and shows failed_to_open_url with the URL.
		assertTrue(click(screen, "andromo://Html52875"));
		assertEquals(Html52875.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		assertTrue(click(screen, "andromo://Html99999"));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(app.getString(R.string.failed_to_open_url, "andromo://Html99999"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void internalLinkToAPageOpensThatPageOfTheScreensFolder() {
		assertTrue(click(launch(), "andromo://Html52875/more.html"));
		Intent started = shadowOf(app).getNextStartedActivity();
		// The part after the screen name, "/more.html", travels as the navigation page. The
		// started screen appends it to its asset folder URL.
		assertEquals("/more.html", started.getStringExtra(IntentUtils.NAVIGATION_PAGE));

		Html52875 page = Robolectric.buildActivity(Html52875.class, started).setup().get();
		assertEquals("file:///android_asset/Html52875/more.html",
				shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void rotationKeepsThePagesVisitedSinceANavigationPage() {
		Intent started = new Intent(app, Html52875.class).putExtra(IntentUtils.NAVIGATION_PAGE, "/more.html");
		ActivityController<Html52875> controller = Robolectric.buildActivity(Html52875.class, started).setup();
		WebView before = controller.get().findViewById(R.id.webView1);
		// Two pages are pushed into the history before the recreation. The new WebView must show
		// the last page and still be able to go back.
		shadowOf(before).pushEntryToHistory("file:///android_asset/Html52875/more.html");
		shadowOf(before).pushEntryToHistory("file:///android_asset/Html52875/index.html");

		WebView after = controller.recreate().get().findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Html52875/index.html", after.getUrl());
		assertTrue(after.canGoBack());
	}

	@Test
	public void telAndMailtoLinksStartTheAppThatTakesThem() throws Exception {
		shadowOf(app).checkActivities(true);
		addTaker(Intent.ACTION_DIAL, "tel");
		addTaker(Intent.ACTION_VIEW, "mailto");
		Html52871 screen = launch();

		assertTrue(click(screen, "tel:+1%20555-0100"));
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The encoded space and the dash are dropped: "tel:+1%20555-0100" dials "+15550100".
		assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

		assertTrue(click(screen, "mailto:reader@example.org"));
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:reader@example.org", mail.getDataString());
		// When a handler is found, no toast appears.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void telAndMailtoLinksWithoutAnAppSayNoneIsAvailable() {
		shadowOf(app).checkActivities(true);
		Html52871 screen = launch();

		// With checkActivities on and no handler, each link shows its own message, and no activity
		// is recorded as started.
		assertTrue(click(screen, "tel:+15550100"));
		assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(click(screen, "mailto:reader@example.org"));
		assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void refreshReloadsTheLastPageAfterAnError() {
		Html52871 screen = launch();
		WebView webView = webView(screen);
		// Makes loads call the client's callbacks, so the page load and the later error reach the
		// screen.
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		String page = app.getString(R.string.Html52871_webview_content);
		webView.loadUrl(page);
		ShadowLooper.idleMainLooper();

		// After an error for the page, the screen loads about:blank. Refresh then reloads the page
		// that failed, not the blank one.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
		ShadowLooper.idleMainLooper();
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackThroughThePagesThenLeaves() {
		Html52871 screen = launch();
		WebView webView = webView(screen);
		// With two history entries, the first back goes back once. The second back finds nothing
		// left to go back to, so goBack is not called again and the screen finishes.
		shadowOf(webView).pushEntryToHistory(app.getString(R.string.Html52871_webview_content));
		shadowOf(webView).pushEntryToHistory("file:///android_asset/Html52871/more.html");

		pressBack(screen);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(screen.isFinishing());

		pressBack(screen);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(screen.isFinishing());
	}

	private static void pressBack(Html52871 screen) {
		// Both the down and the up event are sent, as a real key press would send them.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void optionsMenuOpensAnotherScreen() {
		Html52871 screen = launch();
		// The menu is filled by the screen's own onCreateOptionsMenu, and the archive item is
		// found by its title string.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		MenuItem archive = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(app.getString(R.string.HtmlArchiveActivity_activity_title))) {
				archive = menu.getItem(i);
			}
		}
		assertTrue(screen.onOptionsItemSelected(archive));
		assertEquals(HtmlArchiveActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
