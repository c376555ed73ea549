/*
 * Forwards a stream lookup to the activity: progress codes -3 and -1 store the returned text in
 * lastBadHtml, and the final metadata goes to loadTrackInfo for the item.
 */
package pro.holy.bible.king.james;

final class Audio177956TrackLoadListener implements StreamInfoTask.ResultListener
{
	final AudioItem		item;
	final Audio177956	activity;

	Audio177956TrackLoadListener(Audio177956 audio177956, AudioItem audioitem)
	{
		activity = audio177956;
		item = audioitem;
	}

	@Override
	public final void onProgress(String result, int res)
	{
		switch(res)
		{
			case -3:
			case -1:
				activity.lastBadHtml = result;
		}
	}

	@Override
	public final void onResult(StreamMetadata stream)
	{
		activity.loadTrackInfo(item, stream);
	}
}
