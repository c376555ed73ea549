/*
 * Sets the activity's track-info fields from the track alone after clearing trackInfoTask and
 * trackInfoItem. Artist, album, year and shoutcast are left empty, then dialog 2 opens and the
 * error label is logged.
 */
package pro.holy.bible.king.james;

final class Audio178007ShowInfoFallback
	implements Runnable
{
	final Audio178007 outer;
	final AudioItem track;
	
	Audio178007ShowInfoFallback(Audio178007 activity, AudioItem item)
	{
		outer = activity;
		track = item;
		
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		// Opened only after all fields are set.
		outer.showDialog(2);
		
		Analytics.logEvent("Audio", "Show Track Info", 
			"Error (AssetFileDescriptor)");
	}
}
