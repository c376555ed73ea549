/*
 * Takes track metadata for an item, removes dialog 3 and clears infoTask. It stores the item's
 * title and description with artist, album and year, resets the scroll and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio177990TrackInfoListener
		implements TrackInfoListener
{
	final AudioItem item;
	final Audio177990 outer;

	Audio177990TrackInfoListener(Audio177990 audio177990, AudioItem audioitem)
	{
		outer = audio177990;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackData)
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackTitle = item.title;
		// Null metadata gives empty strings for artist, album and year, the same as the fallback
		// runnable.
		if (trackData != null)
		{
			outer.trackArtist = trackData.artist;
			outer.trackAlbum = trackData.album;
			outer.trackYear = trackData.year;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
