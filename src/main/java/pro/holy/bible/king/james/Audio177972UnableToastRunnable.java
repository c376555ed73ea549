/*
 * Runnable that closes dialog 3 on the owning activity and shows a long toast saying track info
 * could not be fetched.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177972UnableToastRunnable implements Runnable {
	private final Audio177972 owner;

	Audio177972UnableToastRunnable(Audio177972 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
