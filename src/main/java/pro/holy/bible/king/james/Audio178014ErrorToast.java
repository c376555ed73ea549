/*
 * Runnable that dismisses dialog 3 on an Audio178014 activity and shows a long toast that track
 * info could not be obtained.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178014ErrorToast
  implements Runnable
{
  final Audio178014 activity;

  Audio178014ErrorToast(Audio178014 audio)
  {
    activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
