/*
 * Runnable that clears the pending task, resets the scroll to zero and shows dialog 2 with only
 * the item's title and description, then logs an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177986ShowInfoFallback implements Runnable {
	final Audio177986 activity;
	final AudioItem item;

	Audio177986ShowInfoFallback(Audio177986 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.infoScrollY = 0;
		activity.infoTitle = item.title;
		// Empty strings, not null, fill the fields for which the fallback has no data.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfoFlag = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
