/*
 * Runnable that removes the activity's dialog 3 and shows a long toast with the unable to get
 * track info message.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177986ErrorToast implements Runnable {
	final Audio177986 activity;

	Audio177986ErrorToast(Audio177986 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
