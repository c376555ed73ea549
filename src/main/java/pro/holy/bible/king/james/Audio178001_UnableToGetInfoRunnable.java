/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178001_UnableToGetInfoRunnable implements Runnable
{
	final Audio178001 outer;
	
	Audio178001_UnableToGetInfoRunnable(Audio178001 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
