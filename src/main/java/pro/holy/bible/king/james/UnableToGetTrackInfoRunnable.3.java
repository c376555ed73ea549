package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a long toast; owner must be a Context for Toast.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	
	private final Audio178015 owner;
	
	UnableToGetTrackInfoRunnable(final Audio178015 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Shows the toast on the thread this runs on, so it should be posted to the UI thread.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
