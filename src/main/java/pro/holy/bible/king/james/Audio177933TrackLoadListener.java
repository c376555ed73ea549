/*
 * Forwards a StreamInfoTask's final StreamMetadata, with its AudioItem, to the owner's
 * showTrackInfo. Any response text the task reports with code -3 or -1 is kept in lastBadHtml.
 */
package pro.holy.bible.king.james;

final class  Audio177933TrackLoadListener implements StreamInfoTask.ResultListener {

	final Audio177933 owner;
	final AudioItem item;
	
	 Audio177933TrackLoadListener(Audio177933 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onProgress(String html, int code) {
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}

}
