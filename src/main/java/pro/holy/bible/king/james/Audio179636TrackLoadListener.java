package pro.holy.bible.king.james;

/**
 * Listener holding the outer activity and the item being resolved.
 */
final class Audio179636TrackLoadListener implements StreamInfoTask.ResultListener
{
	final /* synthetic */ Audio179636	activity;
	final /* synthetic */ AudioItem	val$item;

	Audio179636TrackLoadListener(Audio179636 activity, AudioItem paramAudioItem) {
		super();
		this.activity = activity;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onProgress(String html, int httpResultCode) { 
		// Keeps the HTML only for result codes -3 and -1, and ignores it for all others.
		if (httpResultCode == -3 || httpResultCode == -1)
		{
			this.activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(StreamMetadata mediaResult) {
		this.activity.showTrackInfo(val$item, mediaResult);
	}
}
