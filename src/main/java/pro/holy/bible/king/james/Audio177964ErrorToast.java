/*
 * Runnable that removes the owner's dialog 3 and then shows the unable_to_get_track_info string as
 * a long toast, changing no other state.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177964ErrorToast
				implements Runnable {
	final Audio177964 owner;
	
	Audio177964ErrorToast(Audio177964 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Remove mp3Tags Progress Dialog
		owner.removeDialog(3);
		
		Toast.makeText(owner,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
