/*
 * Fills the owner's track-info fields for one item from a metadata callback, taking artist, album
 * and year from the metadata or using empty strings when it is null. It then clears
 * pendingTrackInfoItem and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio178005TrackInfoListener implements TrackInfoListener {
	
	final Audio178005 owner;
	
	final AudioItem item;
	
	Audio178005TrackInfoListener(final Audio178005 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Cleared just before showDialog, after every track-info field is set.
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
