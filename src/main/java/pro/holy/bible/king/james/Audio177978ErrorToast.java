/*
 * Runnable that removes dialog 3 from its activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177978ErrorToast implements Runnable {
    final Audio177978 activity;

    Audio177978ErrorToast(Audio177978 context) {
        this.activity = context;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
