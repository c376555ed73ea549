/*
 * Runnable that closes the activity's dialog 3 and shows a long toast with the unable to get track
 * info message.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177981ErrorToast implements Runnable {

	final Audio177981 activity;

	Audio177981ErrorToast(final Audio177981 activity) {
		this.activity = activity;
	}
	

	@Override
	public final void run() {
		// take down the dialog
		activity.removeDialog(3);
		
		// display an error message
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
