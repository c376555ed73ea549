/*
 * Runnable that removes dialog 3 from the Audio177996 activity and shows unable_to_get_track_info
 * as a long toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177996ErrorToast implements Runnable {
 final Audio177996 activity;
 Audio177996ErrorToast(Audio177996 audio177996) {
  activity = audio177996;
 }

 @Override
 public final void run() {
  activity.removeDialog(3);
  Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
