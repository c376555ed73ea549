/*
 * Closes progress dialog 3 and shows a long toast saying track info could not be obtained, using
 * the owner as the Toast's Context.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177929UnableToInfoTask implements Runnable {
    final Audio177929 owner;

    Audio177929UnableToInfoTask(final Audio177929 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Remove the track info progress dialog
        owner.removeDialog(3);

        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
