package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177971ErrorToast
  implements Runnable
{
  final Audio177971 this$0;

  Audio177971ErrorToast(Audio177971 paramAudio177971)
  {
    this.this$0 = paramAudio177971;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
