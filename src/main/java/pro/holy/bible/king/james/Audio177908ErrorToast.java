package pro.holy.bible.king.james;

import android.widget.Toast;

	/*
	 * Tells the user that no track info is available.
	 */
	final class Audio177908ErrorToast implements Runnable {
		final Audio177908 owner;

		/**
		 * The owner is both the activity whose dialog is closed and the context of the toast.
		 */
		Audio177908ErrorToast(Audio177908 owner) {
			this.owner = owner;
		}

		/**
		 * Only clears dialog 3; no track info dialog is opened on this path.
		 */
		@Override public final void run() {
			// Remove dialog 3 and notify the user that no information is available
			owner.removeDialog(3);
			
			// Display the information on the screen
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	};
