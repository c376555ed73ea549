/*
 * Passes one track's stream lookup back to the activity: the metadata goes to showTrackInfo with
 * the item it was made for.
 */
package pro.holy.bible.king.james;

final class Audio179636TrackLoadListener implements StreamInfoTask.ResultListener
{
	final Audio179636	activity;
	final AudioItem	item;

	Audio179636TrackLoadListener(Audio179636 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onProgress(String html, int httpResultCode) { 
		// Only codes -3 and -1 keep the page; any other code leaves lastBadHtml as it was.
		if (httpResultCode == -3 || httpResultCode == -1)
		{
			this.activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(StreamMetadata mediaResult) {
		this.activity.showTrackInfo(item, mediaResult);
	}
}
