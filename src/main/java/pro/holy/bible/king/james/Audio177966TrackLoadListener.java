package pro.holy.bible.king.james;

final class Audio177966TrackLoadListener implements StreamInfoTask.ResultListener {

	final Audio177966 owner;
	final AudioItem item;
	
	Audio177966TrackLoadListener(Audio177966 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onProgress(String url, int code) {
		// Only error codes ERROR_PARSE and ERROR_CONNECTION keep the stream's address on the owner.
		// All other codes are ignored.
		if (code == StreamInfoTask.ERROR_PARSE || code == StreamInfoTask.ERROR_CONNECTION) {
			owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

}
