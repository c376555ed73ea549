package pro.holy.bible.king.james;

/**
 * Listener holding the outer activity and the item being resolved.
 */
final class Audio179636TrackLoadListener implements StreamInfoTask.ResultListener
{
	final /* synthetic */ Audio179636	this$0;
	final /* synthetic */ AudioItem	val$item;

	Audio179636TrackLoadListener(Audio179636 this$0, AudioItem paramAudioItem) {
		super();
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onProgress(String html, int httpResultCode) { 
		// Keeps the HTML only for result codes -3 and -1, and ignores it for all others.
		if (httpResultCode == -3 || httpResultCode == -1)
		{
			this.this$0.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(StreamMetadata mediaResult) {
		this.this$0.showTrackInfo(val$item, mediaResult);
	}
}
