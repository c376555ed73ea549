package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; no info dialog is opened.
 */
final class Audio177935ErrorToast implements Runnable {
   final Audio177935 this$0;

   Audio177935ErrorToast(Audio177935 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
