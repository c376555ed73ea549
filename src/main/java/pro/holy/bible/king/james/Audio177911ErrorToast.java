/*
 * Runnable that removes dialog 3 from the Audio177911 it holds and shows the
 * unable_to_get_track_info string as a long toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177911ErrorToast implements Runnable {

    final Audio177911 outer;

    Audio177911ErrorToast(final Audio177911 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
