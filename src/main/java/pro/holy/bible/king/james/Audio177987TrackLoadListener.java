/*
 * Passes stream info task callbacks to the outer activity: progress with status -3 or -1 stores
 * its string as lastBadHtml, and the result is shown through showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177987TrackLoadListener implements StreamInfoTask.ResultListener
{
	final Audio177987 outer;
	final AudioItem item;

	Audio177987TrackLoadListener(Audio177987 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onProgress(String url, int i)
	{
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = url;
		}
		return;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata)
	{
		outer.showTrackInfo(item, streammetadata);
	}
}
