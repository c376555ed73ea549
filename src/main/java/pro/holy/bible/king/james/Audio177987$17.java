package pro.holy.bible.king.james;

final class Audio177987$17 implements TrackInfoListener
{
	final Audio177987 outer;
	final AudioItem item;

	Audio177987$17(Audio177987 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		outer.removeDialog(3);
		Audio177987.access$5000(outer);
		outer.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with empty artist, album and year.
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
		Audio177987.access$4700(outer);
		outer.showingTrackInfo = true;
		Audio177987.access$5300(outer);
		// Dialog 3 is removed before dialog 2 is shown.
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
