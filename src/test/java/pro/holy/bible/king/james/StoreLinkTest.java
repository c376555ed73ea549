package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
	@After
	public void resetStore() {
		// marketStore is static and outlives each test, so it is put back to google after every
		// test.
		IntentUtils.marketStore = "google";
	}

	@Test
	public void navigationOpensTheGooglePlayLink() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(IntentUtils.openScreen(app, "Market216319", null));

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("market://" + app.getString(R.string.Market216319_sublink), next.getDataString());
	}

	@Test
	public void amazonBuildShowsAToastForASublinkWithoutAnAmazonId() {
		Application app = RuntimeEnvironment.getApplication();
		Resources appResources = app.getResources();
		// A Resources that changes only the sublink string; every other id falls through to the
		// app's own values.
		Resources resources = new Resources(app.getAssets(), appResources.getDisplayMetrics(), appResources.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.Market216319_sublink ? "developer?id=Holy+Bible" : super.getString(id);
			}
		};
		// getApplicationContext returns the wrapper itself, so code that reaches for the
		// application context still sees the replaced resources.
		Context context = new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return this;
			}

			@Override
			public Resources getResources() {
				return resources;
			}
		};
		IntentUtils.marketStore = "amazon";

		new Market216319().runIntent(context);

		// Nothing must have been started on the real application.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}
}
