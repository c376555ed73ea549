package pro.holy.bible.king.james;

final class Audio177987$18 implements Runnable
{
	final Audio177987 outer;
	final AudioItem item;

	Audio177987$18(Audio177987 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same as the metadata path without artist details; the fields are reset after access$5300
		// rather than before it.
		outer.removeDialog(3);
		Audio177987.access$5000(outer);
		Audio177987.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio177987.access$4700(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
