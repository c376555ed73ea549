/*
 * Relays a StreamInfoTask for one AudioItem: codes -3 and -1 store the reported text in
 * lastBadHtml, and the final metadata goes to loadTrackInfo with the item.
 */
package pro.holy.bible.king.james;

final class Audio177997TrackLoadListener implements StreamInfoTask.ResultListener {
	final Audio177997 activity;
	final AudioItem item;

	Audio177997TrackLoadListener(Audio177997 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onProgress(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			activity.lastBadHtml = html;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		activity.loadTrackInfo(item, metadata);
	}
}
