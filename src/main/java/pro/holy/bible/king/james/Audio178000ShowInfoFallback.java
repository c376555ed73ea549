/*
 * Fills the activity's track-info fields from the stored item alone, leaving artist, album, year
 * and shoutcast empty. It then opens dialog 2 and logs the error label.
 */
package pro.holy.bible.king.james;

final class Audio178000ShowInfoFallback implements Runnable {
	private final AudioItem item;
	private final Audio178000 activity;

	Audio178000ShowInfoFallback(final Audio178000 outer, AudioItem item) {
		this.activity = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Every field is assigned before showDialog(2), so anything that reads them while dialog 2
		// opens sees this item's values.
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
