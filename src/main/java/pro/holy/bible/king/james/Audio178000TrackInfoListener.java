/*
 * Receives track metadata for one item and closes dialog 3. It clears trackInfoTask, copies title
 * and description from the item and artist, album and year from the metadata into the activity,
 * then opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio178000TrackInfoListener implements TrackInfoListener {
	private final AudioItem item;
	private final Audio178000 activity;

	Audio178000TrackInfoListener(final Audio178000 outer, AudioItem item) {
		this.activity = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null metadata leaves artist, album and year as empty strings, the same values the
		// error fallback uses.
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
