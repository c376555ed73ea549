/*
 * Removes dialog 3 on the owner and then shows the unable-to-get-track-info string as a long
 * Toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178005ErrorToast implements Runnable {
	
	final Audio178005 owner;
	
	Audio178005ErrorToast(final Audio178005 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
