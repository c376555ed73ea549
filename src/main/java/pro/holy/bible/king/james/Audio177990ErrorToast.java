package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Used when no track info can be shown. It closes dialog 3 and shows a long toast instead.
 */
final class Audio177990ErrorToast
		implements Runnable
{
	final Audio177990 outer;

	Audio177990ErrorToast(Audio177990 audio177990)
	{
		outer = audio177990;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is closed, then a long toast is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
