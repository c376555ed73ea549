/*
 * When run, removes dialog 3 from the activity, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177935ErrorToast implements Runnable {
   final Audio177935 activity;

   Audio177935ErrorToast(Audio177935 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
