/*
 * Closes dialog 3 and opens dialog 2 on the owner, filling the track info fields from the item's
 * title and description, blanking the other fields, resetting the scroll position, and logging an
 * analytics event.
 */
package pro.holy.bible.king.james;

final class ShowTrackInfoRunnable implements Runnable {
	
	private final Audio178015 owner;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio178015 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
