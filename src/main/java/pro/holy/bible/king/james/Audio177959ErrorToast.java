/*
 * Runnable that closes dialog 3 on its activity and then shows a long toast saying the track info
 * could not be fetched.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177959ErrorToast implements Runnable {
    Audio177959ErrorToast(Audio177959 audio) { this.audio = audio; }

    Audio177959 audio = null;

            @Override
            public final void run() {
                audio.removeDialog(3);
                Toast.makeText(audio,
                               R.string.unable_to_get_track_info,
                               Toast.LENGTH_LONG).show();
            }
        }
