/*
 * Handles track metadata for an item. It removes dialog 3, drops the pending task, stores the
 * title and description plus artist, album and year, resets the scroll and shows dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio177986TrackInfoListener implements TrackInfoListener {
	final Audio177986 activity;
	final AudioItem item;

	Audio177986TrackInfoListener(Audio177986 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.infoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings, matching the fallback
		// runnable.
		if (metadata != null) {
			activity.infoArtist = metadata.artist;
			activity.infoAlbum = metadata.album;
			activity.infoYear = metadata.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfoFlag = true;
		activity.infoScrollY = 0;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
