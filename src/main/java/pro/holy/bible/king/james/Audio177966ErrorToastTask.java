/*
 * Runnable for the owner activity that removes dialog 3 and shows a long toast saying the track
 * info could not be obtained.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177966ErrorToastTask implements Runnable {

	final Audio177966 owner;
	
	Audio177966ErrorToastTask(Audio177966 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
	
}
