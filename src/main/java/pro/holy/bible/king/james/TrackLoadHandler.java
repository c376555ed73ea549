package pro.holy.bible.king.james;

/**
 * Records the stream's address on the activity only for codes ERROR_PARSE and ERROR_CONNECTION,
 * and passes stream metadata back to the activity.
 */
final class TrackLoadHandler
		implements StreamInfoTask.ResultListener {
	final Audio178016 activity;
	final AudioItem item;
	
	TrackLoadHandler(Audio178016 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onProgress(String url, int code) {
		switch (code) {
			// Both codes fall through to the same branch; all other codes are ignored.
			case StreamInfoTask.ERROR_PARSE:
			case StreamInfoTask.ERROR_CONNECTION: {
				activity.lastInvalidHtml = url;
			}
		}
	}
	
	@Override
	public final void onResult(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
}
