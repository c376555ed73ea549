/*
 * Starts Html52922 under Robolectric with a navigation-page extra whose leading "/../" reaches a
 * sibling screen's folder. It then asks the WebView's shadow for the last loaded URL; null means
 * no page was ever loaded, even after setup() ran create, start and resume.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensCTest {
	/** Html52922 alone drops a navigation page that climbs out of its folder and loads nothing. */
	@Test
	public void navigationPageOutsideTheFolderLoadsNothing() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html52922.class)
				.putExtra(IntentUtils.NAVIGATION_PAGE, "/../Html52918/index.html");
		Html52922 screen = Robolectric.buildActivity(Html52922.class, intent).setup().get();
		WebView webView = screen.findViewById(R.id.webView1);
		assertNull(shadowOf(webView).getLastLoadedUrl());
	}
}
