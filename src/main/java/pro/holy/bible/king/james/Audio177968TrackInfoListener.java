/*
 * Listener for a finished track lookup that removes dialog 3, clears the activity's trackInfoTask
 * and trackInfoItem, copies the item's title and description plus any artist, album and year into
 * the activity's fields, resets scrolling, then opens the dialog.
 */
package pro.holy.bible.king.james;

final class Audio177968TrackInfoListener implements TrackInfoListener
{
	Audio177968TrackInfoListener(final Audio177968 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata)
	{
		audio.removeDialog(3);
	
		audio.trackInfoTask = null; audio.trackInfoItem = null;

		audio.trackInfoTitle = item.title;

		// With null metadata the dialog still opens, but the three tag fields are empty strings.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";					
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		
		audio.showDialog(2); // track info dialog
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	private final Audio177968 audio;
	private final AudioItem item;
	
}
