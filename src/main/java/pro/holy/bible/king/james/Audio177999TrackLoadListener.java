/*
 * Relays stream-info task progress and results to the host, which keeps the last failing URL and
 * shows the final metadata with the item.
 */
package pro.holy.bible.king.james;

final class Audio177999TrackLoadListener implements StreamInfoTask.ResultListener {
	final Audio177999 outer;
	final AudioItem item;

	Audio177999TrackLoadListener(Audio177999 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onProgress(String url, int code) {
		// Only codes ERROR_PARSE and ERROR_CONNECTION keep the address. Other errors are ignored.
		switch (code) {
			case StreamInfoTask.ERROR_PARSE:
			case StreamInfoTask.ERROR_CONNECTION:
				outer.lastBadTrackInfoHtml = url;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		// The metadata is passed on unchanged together with the item this listener was built for.
		outer.showTrackInfo(item, metadata);
	}
}
