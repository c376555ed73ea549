/*
 * Runnable that, once run, removes dialog 3 from the Audio177955 and shows a long toast reporting
 * that track info could not be fetched.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177955ErrorToast implements Runnable {
    final Audio177955 audio;

    Audio177955ErrorToast(Audio177955 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
