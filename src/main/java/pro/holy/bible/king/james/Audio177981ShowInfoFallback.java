package pro.holy.bible.king.james;

/**
 * Fallback when no metadata can be read. It shows only the item's own title and description, with
 * every other field set to an empty string.
 */
final class Audio177981ShowInfoFallback implements Runnable {
	
	final Audio177981 this$0;


	// final local variables
	final AudioItem item;


	Audio177981ShowInfoFallback(final Audio177981 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	
	
	@Override
	public final void run() {
		// take down the dialog
		this$0.removeDialog(3);
		
		this$0.loadTask = null; this$0.pendingItem = null;
		
		this$0.infoScrollY = 0;

		// store track info
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		
		// display the track info
		this$0.showDialog(2);
		
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
