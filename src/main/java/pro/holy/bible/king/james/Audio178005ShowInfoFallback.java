package pro.holy.bible.king.james;

/**
 * Error-path runnable for one item. It logs the "Error (AssetFileDescriptor)" label after showing
 * dialog 2.
 */
final class Audio178005ShowInfoFallback implements Runnable {
	
	final Audio178005 owner;
	
	final AudioItem item;
	
	Audio178005ShowInfoFallback(final Audio178005 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This path shows the item's own title and description, with every metadata field left
		// empty.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Here the dialog is prepared before the fields are set, which is the reverse of the order
		// in Audio178005TrackInfoListener.
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position is reset to 0 for every item shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
