/*
 * Routes stream info task callbacks: progress with status -1 or -3 saves its HTML, and the final
 * metadata goes to showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177986TrackLoadListener implements StreamInfoTask.ResultListener {
	final Audio177986 activity;
	final AudioItem item;

	Audio177986TrackLoadListener(Audio177986 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onProgress(String html, int status) {
		// Any other status leaves the switch without an effect.
		switch (status) {
			case -1:
			case -3:
				activity.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
}
