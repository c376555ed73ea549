/*
 * Runnable that dismisses dialog 3 on an Audio179636 activity and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

	final class Audio179636ErrorToast	implements Runnable
{
	final Audio179636	activity;

	Audio179636ErrorToast(Audio179636 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
