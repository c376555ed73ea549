package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178014ErrorToast
  implements Runnable
{
  final Audio178014 this$0;

  Audio178014ErrorToast(Audio178014 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
