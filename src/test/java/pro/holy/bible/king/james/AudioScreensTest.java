/*
 * A parameterized Robolectric test that runs the same two checks against each AudioNNN screen
 * listed in screens.xml. screens() builds the parameter list by scanning that file as text and
 * keeping only the names whose class loads. Each test resolves its screen class, and the resources
 * named after it, from the screenName the runner passes to the constructor.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Every audio screen of R.array.activity_000_classes that is in the build: it shows its
 * playlist, plays its first track through AudioService and shows that track's info, and comes
 * back from a rotation during the track info lookup.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
	/**
	 * A simple class name such as "Audio177933". It is used both to load the class and to find
	 * resources named after it.
	 */
	private final String screenName;

	public AudioScreensTest(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * The "{0}" pattern names each run after its screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws IOException {
		// The relative path resolves against the working directory of the test run. The regex
		// picks each item that is "Audio" followed by digits.
		String classes = new String(Files.readAllBytes(Paths.get("src/main/res/values/screens.xml")),
				StandardCharsets.UTF_8);
		List<Object[]> screens = new ArrayList<>();
		Matcher item = Pattern.compile("<item>(Audio\\d+)</item>").matcher(classes);
		while (item.find()) {
			try {
				// Passing false for initialize only checks that the class exists, without running
				// its static initializers. A name with no class is skipped.
				Class.forName(AudioScreensTest.class.getPackage().getName() + "." + item.group(1), false,
						AudioScreensTest.class.getClassLoader());
				screens.add(new Object[] {item.group(1)});
			} catch (ClassNotFoundException notInTheBuildYet) {
				// still on the exclusion list
			}
		}
		return screens;
	}

	@Test
	public void showsItsPlaylistPlaysItsFirstTrackAndShowsItsInfo() throws Exception {
		AudioScreenDriver driver = new AudioScreenDriver();
		Class<? extends Activity> screenClass = Class.forName(
				getClass().getPackage().getName() + "." + screenName).asSubclass(Activity.class);
		// Finds the screen's "_track_titles" array by name. getIdentifier returns 0 when no such
		// array exists, and getStringArray then throws.
		String[] titles = driver.app.getResources().getStringArray(driver.app.getResources()
				.getIdentifier(screenName + "_track_titles", "array", driver.app.getPackageName()));
		List<String> assets = driver.assets(screenName);
		assertFalse("the screen's track files", assets.isEmpty());
		for (String asset : assets) {
			// Every asset gets the same tags so the info dialog always has a title to show.
			driver.tags(asset, "Tagged title", "Tagged artist", "Tagged album", "1611");
		}
		Activity screen = driver.start(screenClass);

		RecyclerView list = driver.list();
		assertTrue(list.getAdapter().getItemCount() >= 2);
		assertEquals(titles[0], AudioScreenDriver.text(driver.row(0), R.id.row_title));

		driver.clickRow(0);
		assertTrue(driver.service.isPlaying());
		assertEquals(titles[0], driver.service.getNowPlayingText());
		assertEquals(titles[0], AudioScreenDriver.text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		driver.chooseFromRowMenu(0, driver.app.getString(R.string.audio_context_menu_track_info));
		// Waits for a showing dialog that has the title field, so another dialog shown first does
		// not count.
		driver.await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		String infoTitle = AudioScreenDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				R.id.title_text);
		// The test asks only for a non-empty title, since the info title can differ from screen to
		// screen.
		assertNotNull(infoTitle);
		assertFalse(infoTitle.isEmpty());
	}

	@Test
	public void aRotationDuringTheTrackInfoLookupWhileThePlaylistLoadsKeepsTheScreen() throws Exception {
		AudioScreenDriver driver = new AudioScreenDriver();
		Class<? extends Activity> screenClass = Class.forName(
				getClass().getPackage().getName() + "." + screenName).asSubclass(Activity.class);
		// An executor that drops every task, so AsyncTasks never run and the track info lookup
		// stays unfinished through the rotation.
		ShadowPausedAsyncTask.overrideExecutor(lookup -> { }); // the lookup is still running at the rotation
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
		driver.screen = controller.get();
		driver.chooseFromRowMenu(0, driver.app.getString(R.string.audio_context_menu_track_info));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// the progress dialog, saved as Android saves a showing managed dialog
		int dialogId = Shadows.shadowOf(controller.get()).getLastShownDialogId();
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] {dialogId});
		dialogs.putBundle("android:dialog_" + dialogId, ShadowDialog.getLatestDialog().onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		controller.pause().stop().destroy();
		// the playlist manager is still loading the playlist when the screen comes back
		driver.app.getSharedPreferences("pro.holy.bible.king.james." + screenName + ".PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();

		driver.screen = Robolectric.buildActivity(screenClass).setup(state).get();
		driver.idle();
		// Rebuilt from the saved state while the lookup is unfinished and the playlist still
		// loading, the screen must not finish itself.
		assertFalse(driver.screen.isFinishing());
	}
}
