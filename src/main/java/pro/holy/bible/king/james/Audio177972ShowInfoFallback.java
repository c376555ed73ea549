/*
 * Runnable used when track details cannot be read. It closes dialog 3 and clears the pending
 * lookup, fills the owner's track-info fields from the audio item alone with blank artist, album,
 * year and shoutcast, shows dialog 2 and logs an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177972ShowInfoFallback implements Runnable {
	private final Audio177972 owner;

	private final AudioItem item;

	Audio177972ShowInfoFallback(Audio177972 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrackItem = null;
		owner.trackInfoScrollY = 0;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
