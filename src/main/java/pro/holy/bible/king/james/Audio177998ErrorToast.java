/*
 * Runnable that removes dialog 3 from Audio177998 and shows unable_to_get_track_info as a long
 * toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177998ErrorToast
	implements Runnable
{

	Audio177998ErrorToast(Audio177998 audio177998)
	{
		outer = audio177998;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio177998 outer;
}
