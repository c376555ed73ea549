/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio177931 owner;

    UnableToGetTrackInfoRunnable(Audio177931 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
