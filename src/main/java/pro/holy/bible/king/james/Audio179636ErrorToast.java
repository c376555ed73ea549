package pro.holy.bible.king.james;

import android.widget.Toast;

	/**
	 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
	 */
	final class Audio179636ErrorToast	implements Runnable
{
	final /* synthetic */ Audio179636	this$0;

	Audio179636ErrorToast(Audio179636 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
