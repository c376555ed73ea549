/*
 * Runnable that removes the activity's dialog 3, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177968ErrorToast implements Runnable
{
	Audio177968ErrorToast(final Audio177968 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio177968 audio;

}
