/*
 * Shows track info built from the AudioItem alone. It closes dialog 3, clears pending info and
 * updates visibility, then fills the title and description from the item, leaves the other fields
 * empty, opens dialog 2 and logs an analytics event.
 */
package pro.holy.bible.king.james;

final class PlayerTrackInfoFallback implements Runnable {
	final Audio177975 player;
	final AudioItem item;
	
	PlayerTrackInfoFallback(Audio177975 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		
		player.removeDialog(3);
		
		player.clearPendingTrackInfo();
		player.updateTrackInfoVisibility();
		
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.refreshTrackInfoText();
		
		player.showingTrackInfo = true;
		
		player.showDialog(2);
		
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		
	} 
	
} //PlayerTrackInfoFallback
