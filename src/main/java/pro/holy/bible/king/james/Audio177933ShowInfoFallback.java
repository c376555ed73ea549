/*
 * Opens dialog 2 with track info built only from the AudioItem's title and description, sets the
 * other fields to empty strings, and logs the event with an error label.
 */
package pro.holy.bible.king.james;

final class  Audio177933ShowInfoFallback implements Runnable {
	final Audio177933 owner;
	final AudioItem item;
	
	 Audio177933ShowInfoFallback(Audio177933 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		// Passes null as the stream info for this item before any of the fields are set.
		owner.setStreamTrackInfo(item, null);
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
