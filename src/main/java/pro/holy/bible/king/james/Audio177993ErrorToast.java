/*
 * Runnable that removes dialog 3 from the Audio177993 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177993ErrorToast implements Runnable {
   final Audio177993 activity;

   Audio177993ErrorToast(Audio177993 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
