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
		// Only causes -3 and -1 keep the extra info. Other errors are ignored.
		switch (cause) {
			case -3:
			case -1:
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
