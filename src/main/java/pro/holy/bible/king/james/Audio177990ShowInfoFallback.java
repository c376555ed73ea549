/*
 * Runnable that removes dialog 3, clears infoTask and zeroes the scroll, then shows dialog 2 with
 * only the item's title and description and logs an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177990ShowInfoFallback
		implements Runnable
{
	final AudioItem item;
	final Audio177990 outer;

	Audio177990ShowInfoFallback(Audio177990 audio177990, AudioItem audioitem)
	{
		outer = audio177990;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoScrollY = 0;
		outer.trackTitle = item.title;
		// Empty strings replace any artist, album, year or shoutcast values left from an earlier
		// track.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
