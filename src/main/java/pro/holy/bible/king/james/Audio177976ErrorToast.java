/*
 * Runnable that closes the owner's dialog 3, then shows a long toast saying the track info could
 * not be fetched.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177976ErrorToast
        implements Runnable
{
    final Audio177976 owner;

    Audio177976ErrorToast(Audio177976 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
