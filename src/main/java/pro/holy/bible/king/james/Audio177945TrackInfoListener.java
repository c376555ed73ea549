/*
 * Metadata listener for Audio177945. It removes dialog 3, clears infoTask, fills the title and
 * description from the item, takes artist, album and year from the metadata and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio177945TrackInfoListener implements TrackInfoListener
{
	private final AudioItem item;

	@Override public final void onTrackInfo(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// With null metadata the three fields become empty strings instead of keeping an earlier
		// track's values.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	Audio177945TrackInfoListener(Audio177945 audio177945, AudioItem item)
	{
		owner = audio177945;
		this.item = item;
	}

	final Audio177945 owner;
}
