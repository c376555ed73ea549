/*
 * Runnable that removes dialog 3 from the Audio177916 it holds and shows the
 * unable_to_get_track_info string as a long toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177916ErrorToast implements Runnable {
    final Audio177916 outer;

    Audio177916ErrorToast(final Audio177916 audio177916) {
        outer = audio177916;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
