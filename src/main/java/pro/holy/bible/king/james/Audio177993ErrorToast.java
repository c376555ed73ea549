package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Takes down dialog 3 and shows a toast when no track info can be shown.
 */
final class Audio177993ErrorToast implements Runnable {
   final Audio177993 this$0;

   Audio177993ErrorToast(Audio177993 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // A duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
