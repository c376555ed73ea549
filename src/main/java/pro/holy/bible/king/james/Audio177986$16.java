package pro.holy.bible.king.james;

final class Audio177986$16 implements StreamMetadataLoader.TrackLoadListener {
	final Audio177986 this$0;
	final AudioItem val$item;

	Audio177986$16(Audio177986 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onLoadFailed(String html, int status) {
		switch (status) {
			case -1:
			case -3:
				this$0.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		Audio177986.access$3100(this$0, val$item, metadata);
	}
}
