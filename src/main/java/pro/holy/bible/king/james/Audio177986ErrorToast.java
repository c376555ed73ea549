package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177986ErrorToast implements Runnable {
	final Audio177986 this$0;

	Audio177986ErrorToast(Audio177986 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
