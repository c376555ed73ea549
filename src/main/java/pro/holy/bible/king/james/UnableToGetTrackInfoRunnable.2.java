package pro.holy.bible.king.james;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio177963 audio;

    UnableToGetTrackInfoRunnable(final Audio177963 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and shows only a toast. No track info dialog is opened and no fields are
     * changed.
     */
    @Override public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
