/*
 * Runnable that removes dialog 3 of its Audio178012 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178012ErrorToast
	implements Runnable
{
	
	Audio178012ErrorToast(Audio178012 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio178012 activity;
}
