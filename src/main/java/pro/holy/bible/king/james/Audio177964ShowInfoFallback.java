package pro.holy.bible.king.james;

/**
 * Shows the track info dialog from the item alone when its file cannot be read.
 */
final class Audio177964ShowInfoFallback
				implements Runnable {
	final Audio177964 owner;
	final AudioItem item;

	Audio177964ShowInfoFallback(Audio177964 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove mp3Tags Progress Dialog
		owner.removeDialog(3);
		// The lookup is marked finished before any field is set or the dialog opens.
		owner.trackInfoTask = null; owner.pendingItem = null;
		// Error path: the tag fields are cleared and only the item's own title and
		// description are shown.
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
		// The error label keeps fallback views apart from MediaMetadata ones in analytics.
		Analytics.logEvent("Audio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
