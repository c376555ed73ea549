/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying track info could not
 * be obtained.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177906ErrorToast
  implements Runnable
{
  final Audio177906 activity;

  Audio177906ErrorToast(Audio177906 activity)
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
