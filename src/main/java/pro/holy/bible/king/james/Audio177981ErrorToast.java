package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Used when track info cannot be shown at all. It closes dialog 3 and shows a toast instead of
 * dialog 2.
 */
final class Audio177981ErrorToast implements Runnable {

	final Audio177981 this$0;

	Audio177981ErrorToast(final Audio177981 this$0) {
		this.this$0 = this$0;
	}
	

	@Override
	public final void run() {
		// take down the dialog
		this$0.removeDialog(3);
		
		// display an error message
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
