package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178006ErrorToast implements Runnable {
	final Audio178006 this$0;

	Audio178006ErrorToast(final Audio178006 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay on screen
		// behind the message.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
