/*
 * Forwards a stream info task's callbacks to the activity: progress with status -3 or -1 keeps its
 * HTML in lastInvalidHtml, and the final metadata is applied for the stored item.
 */
package pro.holy.bible.king.james;

final class Audio177979TrackLoadListener
implements StreamInfoTask.ResultListener
{
	final Audio177979 activity;
	final AudioItem item;

	Audio177979TrackLoadListener(Audio177979 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onProgress(String html, int errorType)
	{
		if ((errorType == -3) || (errorType == -1))
		{
			activity.lastInvalidHtml = html;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		activity.applyStreamMetadata(item, metadata);
	}
}
