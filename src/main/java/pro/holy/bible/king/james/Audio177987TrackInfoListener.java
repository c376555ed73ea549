/*
 * Receives track metadata for an item and shows it in dialog 2 after removing dialog 3 and
 * clearing trackInfoTask. The title and description always come from the item.
 */
package pro.holy.bible.king.james;

final class Audio177987TrackInfoListener implements TrackInfoListener
{
	final Audio177987 outer;
	final AudioItem item;

	Audio177987TrackInfoListener(Audio177987 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are set to empty strings rather than left
		// holding values from an earlier track.
		if (null != trackmetadata)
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
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
