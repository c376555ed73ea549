package pro.holy.bible.king.james;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: lays out the screen through its content hook, sets its title, and
 * offers every screen of {@link #getActivityClasses()} in the options menu, labelled with its title.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Navigation items take the ids from here on, one per screen class. */
	static final int NAVIGATION_ITEM_ID = 0x1000;

	/** The screen classes offered in the options menu. */
	public String[] getActivityClasses() {
		return new String[0];
	}

	/** The screen's kind, as analytics names it. */
	protected String getActivityType() {
		return "";
	}

	protected String getActivityTitle() {
		return null;
	}

	/** Sets the screen's layout. */
	protected void setContentLayout() {
	}

	protected boolean shouldShowAds() {
		return false;
	}

	/** Fills the ad layout; called only when {@link #shouldShowAds()} says so. */
	public void loadAds() {
	}

	/** Colours the screen; -1 means no colour is given, so the theme's colours stand. */
	protected void applyColors(int backgroundColor, int foregroundColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the title and colours, because a subclass looks up its views in
		// applyColors.
		setContentLayout();
		String title = getActivityTitle();
		if (title != null) {
			setTitle(title);
		}
		applyColors(-1, -1);
		if (shouldShowAds()) {
			loadAds();
		}
	}

	public void setActivityTitle(int titleId) {
		setTitle(titleId);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(titleId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return createOptionsMenu(getMenuInflater(), menu);
	}

	/** Adds an item for every other screen of {@link #getActivityClasses()}. */
	public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		String[] classes = getActivityClasses();
		for (int i = 0; i < classes.length; i++) {
			// Entries are compared with the simple class name, so the array must hold simple names
			// for the current screen to be left out.
			if (!classes[i].equals(getClass().getSimpleName())) {
				// Each item id is NAVIGATION_ITEM_ID plus the array index, so index 2 gets 0x1002.
				// onOptionsItemSelected subtracts the base to find the class again.
				menu.add(Menu.NONE, NAVIGATION_ITEM_ID + i, Menu.CATEGORY_SECONDARY + i, getScreenTitle(this, classes[i]));
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] classes = getActivityClasses();
		int index = item.getItemId() - NAVIGATION_ITEM_ID;
		// Ids outside the navigation range belong to other items and go to the superclass.
		if (index >= 0 && index < classes.length) {
			return IntentUtils.openScreen(this, classes[index], null);
		}
		return super.onOptionsItemSelected(item);
	}

	/** The title string of a screen class, {@code R.string.<class>_activity_title}. */
	static String getScreenTitle(Context context, String className) {
		// getIdentifier gives 0 when no such string exists, and the class name itself is then
		// shown.
		int id = context.getResources().getIdentifier(className + "_activity_title", "string", context.getPackageName());
		return id != 0 ? context.getString(id) : className;
	}

	/** The ad policy: ads are always off. */
	public static class AdHelper {
		public boolean isEnabled(Context context, String adType) {
			return false;
		}
	}
}
