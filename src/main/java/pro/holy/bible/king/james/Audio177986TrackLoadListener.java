package pro.holy.bible.king.james;

final class Audio177986TrackLoadListener implements StreamInfoTask.ResultListener {
	final Audio177986 this$0;
	final AudioItem val$item;

	Audio177986TrackLoadListener(Audio177986 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onProgress(String html, int status) {
		switch (status) {
			case -1:
			case -3:
				this$0.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}
}
