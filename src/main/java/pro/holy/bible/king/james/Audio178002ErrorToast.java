/*
 * Dismisses dialog 3 on the stored activity and then shows the unable-to-get-track-info string as
 * a long Toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178002ErrorToast implements Runnable {
    final Audio178002 audio;

    Audio178002ErrorToast(final Audio178002 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
