package pro.holy.bible.king.james;

/*
	 * A listener that shows the track info dialog once the track metadata has been read.
	 */
	final class Audio177908TrackInfoListener implements TrackInfoListener {
		final Audio177908 owner;

		final AudioItem item;

		/**
		 * The item supplies the title and description. The metadata supplies only artist, album
		 * and year.
		 */
		Audio177908TrackInfoListener(Audio177908 owner, AudioItem audioItem) {
			this.owner = owner;
			item = audioItem;
		}
	
		
		@Override public final void onTrackInfo(TrackMetadata metadata) {
			// Remove dialog 3
			owner.removeDialog(3);
			
			// Display the information
			owner.infoTask = null;

			// Record the information for display
			owner.trackInfoTitle = item.title;
			// Null metadata still shows the dialog, with artist, album and year as empty strings
			// instead of null.
			if (metadata != null) {
				// Fields are copied as given, so a null field inside metadata stays null.
				owner.trackInfoArtist = metadata.artist;
				owner.trackInfoAlbum = metadata.album;
				owner.trackInfoYear = metadata.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Always blank here, since the metadata type read by this listener carries no such
			// field.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			
			// Display the information on the screen
			owner.trackInfoScrollY = 0;
			// The scroll offset is set to 0 both before and after the flag. Either assignment
			// alone has the same effect.
			owner.showingTrackInfo = true;
			owner.trackInfoScrollY = 0;
			// Dialog 2 is shown only after every field is set and the views refreshed, so it never
			// opens with stale values.
			owner.showDialog(2);

			// Record the display of track info to the analytics
			Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	};
