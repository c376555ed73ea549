/*
 * A runnable test that prints instead of asserting: it picks the launcher activity, or the class
 * named by the screen system property, and starts it under Robolectric. It then writes the
 * activity's title, visible text and options menu titles to standard output. A class that is not
 * an activity is handed to IntentUtils.openScreen by name, and the activity start that produces is
 * printed. Before an activity starts, bound AudioService and AudioCacheService instances are
 * registered with the shadow application, so screens that bind them receive a binder.
 */
package pro.holy.bible.king.james;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts a screen (the launcher, or -Dscreen=ClassName) under
 * Robolectric and prints what it shows: its title, its text, the screens it offers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// An empty value means the launcher; otherwise the app's package name and a dot are put in
		// front, so the property takes a simple class name.
		String name = System.getProperty("screen", "");
		Class<?> screen;
		if (name.isEmpty()) {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			screen = Class.forName(launch.getComponent().getClassName());
		} else {
			screen = Class.forName(app.getPackageName() + "." + name);
		}
		if (!Activity.class.isAssignableFrom(screen)) {
			IntentUtils.openScreen(app, name, null);
			// The shadow records started intents instead of opening them; null means openScreen
			// started no activity.
			Intent next = shadowOf(app).getNextStartedActivity();
			System.out.println(screen.getSimpleName() + " opens: " + (next == null ? "nothing" : next.getAction() + " " + next.getData()));
			return;
		}
		// The system's part: the audio screens bind AudioService with its START action as they start
		Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		// The shadow answers bindService for exactly this intent with the given component and the
		// binder of a freshly created service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				Robolectric.buildService(AudioService.class).create().get().onBind(bind));
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
		Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
		// Runs any work posted to the main looper during startup before the screen is read.
		ShadowLooper.idleMainLooper();
		System.out.println("Screen: " + screen.getSimpleName());
		System.out.println("Title: " + activity.getTitle());
		StringBuilder text = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), text);
		System.out.println("Shows:" + text);
		// a real menu, for the audio screens' shuffle and repeat submenus
		MenuBuilder menu = new MenuBuilder(activity);
		// onCreateOptionsMenu is called directly, so the list shows what that method alone adds.
		activity.onCreateOptionsMenu(menu);
		System.out.println("Menu:");
		// Only top-level titles are printed; submenu items are not walked.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("  " + item.getTitle());
		}
	}

	/**
	 * Walks the view tree depth first and adds one indented line per text found; a view that is
	 * INVISIBLE or GONE is skipped along with its whole subtree.
	 */
	private static void collectText(View view, StringBuilder text) throws Exception {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// WebView is itself a ViewGroup, so it must be tested first or it would be walked as a
		// plain group.
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			text.append("\n  page ").append(url);
			String prefix = "file:///android_asset/";
			// Only asset pages can be read back; any other URL, or null, prints just the page
			// line.
			if (url != null && url.startsWith(prefix)) {
				try (InputStream in = view.getContext().getAssets().open(url.substring(prefix.length()))) {
					String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					// The head is cut first so the title and styles are not printed, then every
					// tag is stripped; (?s) lets the dot span lines, and the greedy .* runs to the
					// last </head>.
					for (String line : html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", "").split("\n")) {
						if (!line.isBlank()) {
							text.append("\n  ").append(line.trim());
						}
					}
				}
			}
		} else if (view instanceof TextView) {
			// Buttons are TextViews too, so their labels are collected here; empty texts add
			// nothing.
			CharSequence t = ((TextView) view).getText();
			if (t != null && t.length() > 0) {
				text.append("\n  ").append(t);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), text);
			}
		}
	}
}
