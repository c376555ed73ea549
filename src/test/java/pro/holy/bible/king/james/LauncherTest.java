/*
 * Checks the app's entry point from end to end. The package manager's launch intent must name
 * Html52871, and starting Html52871 with that intent must take its title from
 * Html52871_activity_title and load the Html52871_webview_content URL into webView1. The page
 * behind that URL is then opened, so a missing asset or one without a title tag also fails.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherIntentOpensTheFirstPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Html52871.class.getName(), launch.getComponent().getClassName());

		Html52871 screen = Robolectric.buildActivity(Html52871.class, launch).setup().get();
		assertEquals(app.getString(R.string.Html52871_activity_title), screen.getTitle().toString());
		WebView webView = screen.findViewById(R.id.webView1);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertEquals(app.getString(R.string.Html52871_webview_content), url);
		try (InputStream page = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<title>"));
		}
	}
}
