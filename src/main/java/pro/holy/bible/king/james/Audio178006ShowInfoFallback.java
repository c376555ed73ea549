/*
 * Fills the activity's track-info fields from the item alone after clearing trackInfoTask and
 * pendingTrackItem. Artist, album, year and shoutcast are left empty, then dialog 2 opens and the
 * error label is logged.
 */
package pro.holy.bible.king.james;

final class Audio178006ShowInfoFallback implements Runnable {
	final Audio178006 activity;
	final AudioItem item;

	Audio178006ShowInfoFallback(final Audio178006 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// Called last, so every field is already set when dialog 2 opens.
		this.activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
