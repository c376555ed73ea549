/*
 * When run, dismisses dialog 3 on the owner, then shows a long toast saying track info could not
 * be fetched.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class  Audio177933ErrorToast implements Runnable {

	final Audio177933 owner;
	
	 Audio177933ErrorToast(Audio177933 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

}
