/*
 * Handles the metadata callback for one item: closes dialog 3 and clears trackInfoTask. It copies
 * title and description from the item and artist, album and year from the metadata, clears
 * pendingTrackItem and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio178006TrackInfoListener implements TrackInfoListener {
	final Audio178006 activity;
	final AudioItem item;

	Audio178006TrackInfoListener(final Audio178006 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackMetadata) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// Null metadata yields empty strings for artist, album and year, matching the fallback
		// path.
		if (trackMetadata != null) {
			this.activity.trackInfoArtist = trackMetadata.artist;
			this.activity.trackInfoAlbum = trackMetadata.album;
			this.activity.trackInfoYear = trackMetadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(2);
		// Logged with the MediaMetadata label, unlike the fallback's error label.
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
