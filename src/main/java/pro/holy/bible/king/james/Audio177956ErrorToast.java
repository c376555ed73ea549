/*
 * Runnable that closes dialog 3 on its activity and then shows a long toast saying the track info
 * could not be fetched.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177956ErrorToast implements Runnable
{

	final Audio177956 activity;

	Audio177956ErrorToast(Audio177956 audio177956)
	{
		activity = audio177956;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
