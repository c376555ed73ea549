/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	final Audio177953 owner;

	UnableToGetInfoRunnable(Audio177953 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
