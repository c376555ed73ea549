/*
 * Runnable that removes dialog 3 from Audio177997 and shows unable_to_get_track_info as a long
 * toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177997ErrorToast implements Runnable {
	final Audio177997 activity;

	Audio177997ErrorToast(Audio177997 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
