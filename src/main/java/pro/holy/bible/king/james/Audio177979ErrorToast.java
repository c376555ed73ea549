/*
 * Runnable that removes the activity's dialog 3 and then shows a long toast with the unable to get
 * track info message.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177979ErrorToast
implements Runnable
{
	final Audio177979 activity;

	Audio177979ErrorToast(Audio177979 activity)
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
