package pro.holy.bible.king.james;

final class Audio178000TrackInfoListener implements TrackInfoListener {
	private final AudioItem item;
	private final Audio178000 outer$;

	Audio178000TrackInfoListener(final Audio178000 outer, AudioItem item) {
		this.outer$ = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is closed before dialog 2 shows the details.
		outer$.removeDialog(3);
		outer$.trackInfoTask = null;
		outer$.trackInfoTitle = item.title;
		// When there is no metadata, the artist, album and year fields are blanked so values from
		// an earlier track do not show.
		if (metadata != null) {
			outer$.trackInfoArtist = metadata.artist;
			outer$.trackInfoAlbum = metadata.album;
			outer$.trackInfoYear = metadata.year;
		} else {
			outer$.trackInfoArtist = "";
			outer$.trackInfoAlbum = "";
			outer$.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, since this path uses media metadata rather
		// than stream data.
		outer$.trackInfoShoutcast = "";
		outer$.trackInfoDescription = item.description;
		outer$.trackInfoScrollY = 0;
		outer$.showingTrackInfo = true;
		outer$.trackInfoScrollY = 0;
		outer$.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
