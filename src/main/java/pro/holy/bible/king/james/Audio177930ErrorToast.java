package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Runnable for the failure case: it closes dialog 3 and shows a long toast, and opens no info
 * dialog.
 */
final class Audio177930ErrorToast implements Runnable {
  final Audio177930 audio;

  Audio177930ErrorToast(Audio177930 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first, so it does not stay open behind the message.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
