/*
 * Applies a track info result for one AudioItem to the Audio177997 activity: it removes dialog 3,
 * clears trackInfoTask, fills the trackInfo fields from the item and the metadata, resets the
 * scroll, shows dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class Audio177997TrackInfoListener implements TrackInfoListener {
	final Audio177997 activity;
	final AudioItem item;

	Audio177997TrackInfoListener(Audio177997 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// Null metadata gives empty strings for artist, album and year.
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
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
