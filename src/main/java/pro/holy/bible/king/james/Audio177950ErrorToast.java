/*
 * Runnable that closes Audio177950's dialog 3 and then shows a long toast saying the track info
 * could not be obtained.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177950ErrorToast implements Runnable {
    private final Audio177950 owner;

    Audio177950ErrorToast(Audio177950 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
