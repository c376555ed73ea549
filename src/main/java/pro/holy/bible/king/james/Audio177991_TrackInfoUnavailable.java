package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Closes dialog 3 on the owning Audio177991 and shows the unable_to_get_track_info string as a
 * long toast.
 */
final class Audio177991_TrackInfoUnavailable implements Runnable {

    final Audio177991 owner;

    Audio177991_TrackInfoUnavailable(Audio177991 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
