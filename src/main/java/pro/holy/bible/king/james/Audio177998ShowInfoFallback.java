/*
 * Runnable that shows track info for an AudioItem without metadata: it removes dialog 3, clears
 * trackInfoTask, uses the track's title and description with the other fields blank, resets the
 * scroll, shows dialog 2 and logs the AssetFileDescriptor error.
 */
package pro.holy.bible.king.james;

final class Audio177998ShowInfoFallback
	implements Runnable
{

	Audio177998ShowInfoFallback(Audio177998 audio177998, AudioItem audioitem)
	{
		outer = audio177998;
		track = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio177998 outer;
	final AudioItem track;
}
