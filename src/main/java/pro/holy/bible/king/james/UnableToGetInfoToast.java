package pro.holy.bible.king.james;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable
{
   UnableToGetInfoToast(Audio177909 audio)
   {
      this.audio = audio;
   }
   
   @Override
   public final void run()
   {
      // Dialog 3 is the progress dialog.
      audio.removeDialog(3);
      // The progress dialog is removed before the message is shown.
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();               
   }
   
   private final Audio177909 audio;
}
