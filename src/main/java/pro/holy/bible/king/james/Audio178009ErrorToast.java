/*
 * Removes dialog 3 on the stored activity and then shows the unable-to-get-track-info string as a
 * long Toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178009ErrorToast
  implements Runnable
{
  final Audio178009 activity;

  Audio178009ErrorToast(Audio178009 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
