/*
 * Forwards a stream-info task's result for one item to the activity's showTrackInfo, and keeps s
 * in lastBadHtml when n is -3 or -1; any other n, such as 0, changes nothing.
 */
package pro.holy.bible.king.james;

final class Audio178006TrackLoadListener implements StreamInfoTask.ResultListener {
	final Audio178006 activity;
	final AudioItem item;

	Audio178006TrackLoadListener(final Audio178006 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onProgress(final String s, final int n) {
		if (n == -3 || n == -1) {
			this.activity.lastBadHtml = s;
		}
	}

	@Override
	public final void onResult(final StreamMetadata streamMetadata) {
		this.activity.showTrackInfo(this.item, streamMetadata);
	}
}
