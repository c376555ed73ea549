package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The track info fields stay unchanged.
 */
final class Audio178006ErrorToast implements Runnable {
	final Audio178006 activity;

	Audio178006ErrorToast(final Audio178006 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed first so it does not stay on screen behind the message.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
