/*
 * Runnable that removes dialog 3 from Audio167132 and then shows the unable-to-get-track-info
 * string as a long toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio167132ErrorToast implements Runnable {
    final Audio167132 audio;

    Audio167132ErrorToast(Audio167132 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
