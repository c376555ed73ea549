/*
 * StreamInfoTask listener bound to one AudioItem. Progress text with status -3 or -1 is kept in
 * activity.lastBadHtml, and the final metadata goes with the item to activity.showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio178012TrackLoadListener
	implements StreamInfoTask.ResultListener
{
	
	Audio178012TrackLoadListener(Audio178012 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onProgress(String s, int i)
	{
		boolean flag = i == -3;
		if(flag || i == -1)
			activity.lastBadHtml = s;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata)
	{
		activity.showTrackInfo(item, streammetadata);
	}

	final Audio178012 activity;
	final AudioItem item;
}
