/*
 * Takes the track metadata for an item, closes dialog 3 and clears the pending load. It then
 * stores the item's title and description with any artist, album and year, and opens dialog 2,
 * logging an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177981TrackInfoListener implements TrackInfoListener {
	
	final Audio177981 activity;


	// final local variables
	final AudioItem item;


	Audio177981TrackInfoListener(final Audio177981 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		// take down the dialog
		activity.removeDialog(3);
		
		activity.loadTask = null; activity.pendingItem = null;

		// store track info
		activity.trackInfoTitle = item.title;
		// With null metadata, artist, album and year become empty strings, so the dialog shows the
		// same fields as the fallback runnable.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		
		activity.infoScrollY = 0;

		// display the track info
		activity.showDialog(2);
			
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
