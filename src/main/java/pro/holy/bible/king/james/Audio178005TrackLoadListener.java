/*
 * Forwards a stream-info task's result for one item to the owner's showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio178005TrackLoadListener implements StreamInfoTask.ResultListener {

	final Audio178005 owner;
	
	final AudioItem item;
	
	Audio178005TrackLoadListener(final Audio178005 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onProgress(String html, int errorCode) {
		// Both -3 and -1 share one case that stores html in lastBad7Html; other codes do nothing.
		switch (errorCode) {
		case -3:
		case -1:
		{
			owner.lastBad7Html = html;
			break;
		}
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
}
