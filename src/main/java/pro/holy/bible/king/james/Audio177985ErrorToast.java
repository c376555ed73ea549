/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177985ErrorToast implements Runnable {
private final Audio177985 owner;
Audio177985ErrorToast(Audio177985 owner) {
    this.owner = owner;
}
@Override
public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
}
}
