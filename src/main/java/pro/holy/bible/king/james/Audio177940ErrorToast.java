/*
 * Runnable that, when run, removes the activity's dialog 3 and shows a long toast saying the track
 * info could not be obtained.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177940ErrorToast implements Runnable
{
    final Audio177940 activity;

    Audio177940ErrorToast(Audio177940 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
