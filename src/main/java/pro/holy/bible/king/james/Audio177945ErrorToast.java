package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Posted to end a failed info request: dialog 3 is removed and a long toast is shown, with no
 * dialog 2.
 */
final class Audio177945ErrorToast implements Runnable
{
	@Override public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first so it does not stay on screen behind the message.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio177945ErrorToast(Audio177945 audio177945)
	{
		owner = audio177945;
	}

	final Audio177945 owner;
}
