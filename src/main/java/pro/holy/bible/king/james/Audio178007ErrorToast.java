/*
 * Removes dialog 3 on the stored activity and then shows the unable-to-get-track-info string as a
 * long Toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio178007ErrorToast
	implements Runnable
{
	final Audio178007 outer;
	
	Audio178007ErrorToast(Audio178007 activity)
	{
		outer = activity;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
				.show();
	}
}
