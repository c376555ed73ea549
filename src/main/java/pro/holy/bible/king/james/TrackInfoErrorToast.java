/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying track info could not
 * be obtained.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{
    final Audio178016 activity;

    TrackInfoErrorToast(Audio178016 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
