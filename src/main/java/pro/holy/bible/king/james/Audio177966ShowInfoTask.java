/*
 * Runnable that removes dialog 3, clears the owner's pending track-info request, fills the
 * track-info fields from the item's title and description with artist, album, year and shoutcast
 * left blank, and then shows dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio177966ShowInfoTask implements Runnable {
	
	final Audio177966 owner;
	final AudioItem item;
	
	Audio177966ShowInfoTask(Audio177966 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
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
		// The dialog is built from the item alone, and the event is logged under the error label.
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
