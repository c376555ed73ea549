/*
 * Callback for a finished track metadata lookup: it removes the progress dialog, clears the
 * owner's trackInfoTask and pendingItem, fills the owner's track info fields from the item and the
 * metadata, resets the scroll position, opens dialog 2 and logs a MediaMetadata analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177964TrackInfoListener
				implements TrackInfoListener {
	final Audio177964 owner;
	final AudioItem item;

	Audio177964TrackInfoListener(Audio177964 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
			TrackMetadata metadata) {
		
		// Remove mp3Tags Progress Dialog
		owner.removeDialog(3);
		// The progress dialog is removed and the lookup cleared before the track info dialog
		// is built.
		owner.trackInfoTask = null; owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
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
		
		Analytics.logEvent("Audio",
			"Show Track Info", "MediaMetadata");
	}
}
