/*
 * Runnable that shows track info for an AudioItem without metadata: it removes dialog 3, clears
 * trackInfoTask, uses the item's title and description with the other fields blank, resets the
 * scroll, shows dialog 2 and logs the AssetFileDescriptor error.
 */
package pro.holy.bible.king.james;

final class Audio177997ShowInfoFallback implements Runnable {
	final Audio177997 activity;
	final AudioItem item;

	Audio177997ShowInfoFallback(Audio177997 audio, AudioItem item) {
		activity = audio;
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
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
