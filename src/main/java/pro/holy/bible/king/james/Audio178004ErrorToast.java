package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178004ErrorToast implements Runnable
{
    final Audio178004 this$0;

    Audio178004ErrorToast(Audio178004 audio)
    {
        this.this$0 = audio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
