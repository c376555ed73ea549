/*
 * Receives track metadata and fills the owner's track-info fields before replacing dialog 3 with
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * metadata.
 */
package pro.holy.bible.king.james;

final class Audio177966TrackInfoListener implements TrackInfoListener {
	
	final Audio177966 owner;
	final AudioItem item;
	
	Audio177966TrackInfoListener(Audio177966 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked instead of
		// skipped.
		if (null != trackMetadata) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
