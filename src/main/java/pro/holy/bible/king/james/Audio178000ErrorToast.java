/*
 * Closes dialog 3 on the given activity and then shows the unable-to-get-track-info string as a
 * long Toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178000ErrorToast implements Runnable {
	private final Audio178000 activity;

	Audio178000ErrorToast(final Audio178000 outer) {
		this.activity = outer;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
