/*
 * Fills the host's track-info fields from the item and the metadata, then shows dialog 2 after
 * removing dialog 3 and logs the MediaMetadata event.
 */
package pro.holy.bible.king.james;

final class Audio177999TrackInfoListener implements TrackInfoListener {
	final Audio177999 outer;
	final AudioItem item;

	Audio177999TrackInfoListener(Audio177999 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metaData) {
		outer.removeDialog(3);
		outer.dismissOptionsMenu();

		outer.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left empty and only
		// title and description filled.
		if (metaData != null) {
			outer.trackInfoArtist = metaData.artist;
			outer.trackInfoAlbum = metaData.album;
			outer.trackInfoYear = metaData.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshOptionsMenu();
		outer.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
