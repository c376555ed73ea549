/*
 * Relays a stream-info task's callbacks for one item to the activity, handing the result to
 * showTrackInfo with that item.
 */
package pro.holy.bible.king.james;

final class Audio178000TrackLoadListener implements StreamInfoTask.ResultListener {
	private final AudioItem item;
	private final Audio178000 activity;

	Audio178000TrackLoadListener(final Audio178000 outer, AudioItem item) {
		this.activity = outer;
		this.item = item;
	}

	@Override
	public final void onProgress(String html, int errorCode) {
		// Any code other than -3 or -1, for example 0, leaves lastBadHtml unchanged.
		if (errorCode == -3 ||
				errorCode == -1)
			activity.lastBadHtml = html;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
}
