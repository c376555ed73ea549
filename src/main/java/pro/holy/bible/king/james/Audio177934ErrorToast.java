/*
 * When run, dismisses dialog 3 on the activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177934ErrorToast
implements Runnable {
    final Audio177934 activity;

    Audio177934ErrorToast(Audio177934 audio177934) {
        this.activity = audio177934;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
