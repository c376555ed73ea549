/*
 * Runnable that removes the activity's dialog 3 and then shows a long toast telling the user the
 * track info could not be fetched.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177992ErrorToast
    implements Runnable
{

    final Audio177992 activity;


    Audio177992ErrorToast(Audio177992 audio177992)
    {
        activity = audio177992;
    }


    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
