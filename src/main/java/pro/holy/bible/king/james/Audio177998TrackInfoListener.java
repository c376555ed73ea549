/*
 * Applies a track info result for one AudioItem to the Audio177998 activity: it removes dialog 3,
 * clears trackInfoTask, fills the trackInfo fields from the track and the metadata, resets the
 * scroll, shows dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class Audio177998TrackInfoListener
	implements TrackInfoListener
{

	Audio177998TrackInfoListener(Audio177998 audio177998, AudioItem audioitem)
	{
		outer = audio177998;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = track.title;
		// Null metadata gives empty strings for artist, album and year.
		if(trackmetadata != null)
		{
			outer.trackInfoArtist = trackmetadata.artist;
			outer.trackInfoAlbum = trackmetadata.album;
			outer.trackInfoYear = trackmetadata.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio177998 outer;
	final AudioItem track;
}
