/*
 * Relays stream info task callbacks to the activity: progress reports with status -3 or -1 store
 * their HTML in lastBadHtml, and the result goes to showTrackInfo together with the item.
 */
package pro.holy.bible.king.james;

final class Audio177981TrackLoadListener implements StreamInfoTask.ResultListener {
	
	final Audio177981 activity;


	// final local variables
	final AudioItem item;


	Audio177981TrackLoadListener(final Audio177981 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	
	
	@Override
	public final void onProgress(final String html, final int exit_status) {
		if (exit_status == -3 || exit_status == -1) {
			activity.lastBadHtml = html;
		}
	}
	
	@Override
	public final void onResult(final StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
}
