package pro.holy.bible.king.james;

final class Audio177966TrackLoadListener implements StreamInfoTask.ResultListener {

	final Audio177966 owner;
	final AudioItem item;
	
	Audio177966TrackLoadListener(Audio177966 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onProgress(String badHtml, int errorCode) {
		// Only error codes ERROR_PARSE and ERROR_CONNECTION keep the returned HTML on the owner. All other codes are
		// ignored.
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_CONNECTION) {
			owner.lastBadHtml = badHtml;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

}
