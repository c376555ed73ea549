package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.NodeList;

/**
 * Every HTML screen of the app that is in the build starts and shows its page; see
 * HtmlNavigationTest for links, refresh, back and the options menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreensTest {
	private static final String PACKAGE = "pro.holy.bible.king.james.";
	private static final String ASSETS = "file:///android_asset/";

	/** The HTML screens of activity_000_classes (read from its resource file) that are in the build. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() throws Exception {
		// The path is relative to the working directory, so the test must run from the module
		// folder that holds src/main.
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/values/screens.xml")).getElementsByTagName("item");
		List<Object[]> screens = new ArrayList<>();
		for (int i = 0; i < items.getLength(); i++) {
			String name = items.item(i).getTextContent().trim();
			try {
				// Only names starting with "Html" are taken, so other kinds of screen in the list
				// never reach this test.
				if (name.startsWith("Html")) {
					// The class is looked up with initialize set to false, which checks that it
					// exists without running its static initializers before Robolectric has set up
					// the application.
					Class.forName(PACKAGE + name, false, HtmlScreensTest.class.getClassLoader());
					screens.add(new Object[] {name});
				}
			} catch (ClassNotFoundException notInTheBuildYet) {
				// Left out until its screen compiles.
			}
		}
		return screens;
	}

	private final String screenName;
	private final Application app = RuntimeEnvironment.getApplication();

	public HtmlScreensTest(String screenName) {
		this.screenName = screenName;
	}

	@Test
	public void screenShowsItsPage() throws Exception {
		Class<?> screenClass = Class.forName(PACKAGE + screenName);
		// setup() runs the activity through create, start and resume, and the page is expected to
		// be loaded by then.
		Activity screen = Robolectric.buildActivity(screenClass.asSubclass(Activity.class)).setup().get();
		// HtmlArchiveActivity is screen 52877 and names its strings and folder so.
		String id = screenName.equals("HtmlArchiveActivity") ? "Html52877" : screenName;
		// getIdentifier returns 0 when no such string exists, and getString(0) throws, so a screen
		// without a content string fails here.
		String content = app.getString(app.getResources().getIdentifier(id + "_webview_content", "string", app.getPackageName()));
		assertEquals(content, shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
		try (InputStream page = app.getAssets().open(content.substring(ASSETS.length()))) {
			// Checking for a title shows the asset is an HTML page and not just any file at that
			// path.
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<title>"));
		}
	}
}
