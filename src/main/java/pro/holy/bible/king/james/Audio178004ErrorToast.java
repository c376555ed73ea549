/*
 * Removes dialog 3 on the stored activity and then shows the unable-to-get-track-info string as a
 * long Toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178004ErrorToast implements Runnable
{
    final Audio178004 activity;

    Audio178004ErrorToast(Audio178004 audio)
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
