/*
 * Sends a stream-info task's result for one track to the activity's showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio178007TrackLoadListener implements StreamInfoTask.ResultListener
{
	final Audio178007 outer;
	final AudioItem track;
	
	Audio178007TrackLoadListener(Audio178007 activity, AudioItem item)
	{
		outer = activity;
		track = item;
	}
	
	@Override
	public final void onProgress(String html, int errorCode)
	{
		// Early return for any code except -3 and -1; for example 0 leaves lastBadHtml unchanged.
		if (errorCode != -3 && errorCode != -1)
		{
			return;
		}
		outer.lastBadHtml = html;
	}
	
	@Override
	public final void onResult(StreamMetadata md)
	{
		outer.showTrackInfo(track, md);
	}
}
