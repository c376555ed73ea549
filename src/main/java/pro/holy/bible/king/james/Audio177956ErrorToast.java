package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177956ErrorToast implements Runnable
{

	final Audio177956 this$0;

	Audio177956ErrorToast(Audio177956 audio177956)
	{
		this$0 = audio177956;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast in place of the info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
