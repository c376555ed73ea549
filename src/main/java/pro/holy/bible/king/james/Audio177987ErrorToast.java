/*
 * Runnable that removes dialog 3 from the outer activity, then shows a long toast saying track
 * info is unavailable.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177987ErrorToast implements Runnable
{

	final Audio177987 outer;

	Audio177987ErrorToast(Audio177987 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
