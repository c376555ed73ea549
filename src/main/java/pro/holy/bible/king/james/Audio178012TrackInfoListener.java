/*
 * Callback run with the metadata result for one AudioItem. It clears the activity's loader, fills
 * the track info fields from the item and the metadata, resets the scroll and swaps dialog 3 for
 * dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio178012TrackInfoListener
	implements TrackInfoListener
{
	
	Audio178012TrackInfoListener(Audio178012 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the dialog shows only title and
		// description.
		if(trackmetadata != null)
		{
			activity.trackInfoArtist = trackmetadata.artist;
			activity.trackInfoAlbum = trackmetadata.album;
			activity.trackInfoYear = trackmetadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio178012 activity;
	final AudioItem item;
}
