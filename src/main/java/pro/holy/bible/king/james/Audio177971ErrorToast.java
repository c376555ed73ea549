/*
 * Runnable that removes the activity's dialog 3, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177971ErrorToast
  implements Runnable
{
  final Audio177971 activity;

  Audio177971ErrorToast(Audio177971 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
