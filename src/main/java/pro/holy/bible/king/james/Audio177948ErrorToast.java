/*
 * Runnable that removes Audio177948's dialog 3 and shows the unable_to_get_track_info toast for a
 * long duration.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177948ErrorToast implements Runnable {
	final Audio177948 audio;

	Audio177948ErrorToast(Audio177948 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
