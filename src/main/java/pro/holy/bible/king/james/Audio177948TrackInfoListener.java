package pro.holy.bible.king.james;

/**
 * Fills the owner's track info fields for one item from its metadata, then opens dialog 2.
 */
final class Audio177948TrackInfoListener implements TrackInfoListener {
	final Audio177948 audio;
	final AudioItem item;

	Audio177948TrackInfoListener(Audio177948 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		// Closes dialog 3 and clears the info task before the info dialog 2 is shown.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// With no metadata, the artist, album and year fields are emptied so values from an
		// earlier track are not shown.
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Reset so dialog 2 does not reuse the scroll offset of an earlier track.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
		// The label "MediaMetadata" tells this path apart from the fallback in Audio177948ShowInfoFallback.
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
