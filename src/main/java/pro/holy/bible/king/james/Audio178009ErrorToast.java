package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be had.
 */
final class Audio178009ErrorToast
  implements Runnable
{
  final Audio178009 this$0;

  Audio178009ErrorToast(Audio178009 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
