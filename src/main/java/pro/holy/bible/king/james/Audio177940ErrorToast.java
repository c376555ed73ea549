package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177940ErrorToast implements Runnable
{
    final Audio177940 this$0;

    Audio177940ErrorToast(Audio177940 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
