/*
 * Removes dialog 3 on the host and shows a long toast with the unable-to-get-track-info message.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177999ToastRunnable implements Runnable {
	final Audio177999 outer;

	Audio177999ToastRunnable(Audio177999 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
