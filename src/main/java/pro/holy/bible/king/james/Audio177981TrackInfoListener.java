package pro.holy.bible.king.james;

/**
 * Fills in the outer activity's track-info fields from the metadata and shows dialog 2 in place of
 * dialog 3.
 */
final class Audio177981TrackInfoListener implements TrackInfoListener {
	
	final Audio177981 this$0;


	// final local variables
	final AudioItem item;


	Audio177981TrackInfoListener(final Audio177981 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		// take down the dialog
		this$0.removeDialog(3);
		
		this$0.loadTask = null; this$0.pendingItem = null;

		// store track info
		this$0.trackInfoTitle = item.title;
		// A null metadata clears artist, album and year to empty strings, so no value from a
		// previous track stays behind.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		
		this$0.infoScrollY = 0;
		// The flag is set before showDialog, so the dialog is built while showingTrackInfo is
		// already true.
		this$0.showingTrackInfo = true;
		
		this$0.infoScrollY = 0;

		// display the track info
		this$0.showDialog(2);
			
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
