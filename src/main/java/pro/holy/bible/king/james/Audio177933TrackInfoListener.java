/*
 * Copies a TrackMetadata result for one AudioItem into the owner's track-info fields and opens
 * dialog 2. Title and description come from the item, and artist, album and year come from the
 * metadata.
 */
package pro.holy.bible.king.james;

final class  Audio177933TrackInfoListener implements TrackInfoListener {

	final Audio177933 owner;
	final AudioItem item;
	
	 Audio177933TrackInfoListener(Audio177933 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.setStreamTrackInfo(item, null);
		owner.trackInfoTitle = item.title;
		// With null metadata, those three fields become empty strings, so the dialog still opens.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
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
