package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177992ErrorToast
    implements Runnable
{

    final Audio177992 this$0;


    Audio177992ErrorToast(Audio177992 audio177992)
    {
        this$0 = audio177992;
    }


    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead of the track info dialog.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
