package pro.holy.bible.king.james;

final class Audio177999TrackLoadListener implements StreamInfoTask.ResultListener {
	final Audio177999 outer;
	final AudioItem item;

	Audio177999TrackLoadListener(Audio177999 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onProgress(String extraInfo, int cause) {
		// Only causes ERROR_PARSE and ERROR_CONNECTION keep the extra info. Other errors are ignored.
		switch (cause) {
			case StreamInfoTask.ERROR_PARSE:
			case StreamInfoTask.ERROR_CONNECTION:
				outer.lastBadTrackInfoHtml = extraInfo;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}
}
