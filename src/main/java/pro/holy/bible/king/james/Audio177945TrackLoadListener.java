/*
 * Stream info listener for Audio177945. Progress codes -3 and -1 keep their text in the activity's
 * lastBadHtml, and the result is passed with the item to showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177945TrackLoadListener implements StreamInfoTask.ResultListener
{
	private final AudioItem item;

	@Override public final void onProgress(String details, int status)
	{
		switch (status) {
			case -3:
			case -1:
				owner.lastBadHtml = details;
				break;
		}
	}

	@Override public final void onResult(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	Audio177945TrackLoadListener(Audio177945 audio177945, AudioItem item)
	{
		owner = audio177945;
		this.item = item;
	}

	final Audio177945 owner;
}
