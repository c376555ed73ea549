/*
 * Runnable that removes dialog 3 from the held activity, then shows a long toast saying the track
 * info could not be read.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177927ErrorToast
    implements Runnable
{

    final Audio177927 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio177927ErrorToast(Audio177927 outer)
    {
        this.outer = outer;
    }
}
