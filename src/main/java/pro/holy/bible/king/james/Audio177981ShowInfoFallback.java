/*
 * Runnable that shows the track info dialog using only the item's title and description, with
 * artist, album, year and shoutcast left empty, then logs an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177981ShowInfoFallback implements Runnable {
	
	final Audio177981 activity;


	// final local variables
	final AudioItem item;


	Audio177981ShowInfoFallback(final Audio177981 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	
	
	@Override
	public final void run() {
		// take down the dialog
		activity.removeDialog(3);
		
		// Both the load task and the pending item are dropped before the dialog opens, as on the
		// metadata path.
		activity.loadTask = null; activity.pendingItem = null;
		
		activity.infoScrollY = 0;

		// store track info
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.infoScrollY = 0;
		// The flag is set before showDialog so that it is already true when dialog 2 opens.
		activity.showingTrackInfo = true;
		
		// display the track info
		activity.showDialog(2);
		
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
