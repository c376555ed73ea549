/*
 * Hands stream info task callbacks to the outer activity: progress with status -3 or -1 keeps its
 * HTML, and the result goes to showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177990TrackLoadListener
		implements StreamInfoTask.ResultListener
{
	final AudioItem item;
	final Audio177990 outer;

	Audio177990TrackLoadListener(Audio177990 audio177990, AudioItem audioitem)
	{
		outer = audio177990;
		item = audioitem;
	}

	@Override
	public final void onProgress(String htmlText, int statusCode)
	{
		// The early return ignores every status other than -3 and -1.
		if (statusCode != -3 && statusCode != -1)
			return;
		outer.lastBadHtml = htmlText;
		return;
	}

	@Override
	public final void onResult(StreamMetadata streamMetadata)
	{
		outer.showTrackInfo(item, streamMetadata);
	}
}
