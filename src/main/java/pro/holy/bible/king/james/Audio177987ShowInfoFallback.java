/*
 * Runnable that shows dialog 2 for an item with only its title and description. It clears the
 * track info task, sets the scroll to zero and blanks the other fields, then logs an analytics
 * event.
 */
package pro.holy.bible.king.james;

final class Audio177987ShowInfoFallback implements Runnable
{
	final Audio177987 outer;
	final AudioItem item;

	Audio177987ShowInfoFallback(Audio177987 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
