/*
 * Turns a metadata callback for one track into the activity's track-info state and opens dialog 2.
 * Before that it closes dialog 3, clears trackInfoTask and, just before showing, clears
 * trackInfoItem.
 */
package pro.holy.bible.king.james;

final class Audio178007TrackInfoListener
	implements TrackInfoListener
{
	final Audio178007 outer;
	final AudioItem track;
	
	Audio178007TrackInfoListener(Audio178007 activity, AudioItem track)
	{
		outer = activity;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata md)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		
		outer.trackInfoTitle = track.title;
		// A null md leaves artist, album and year as empty strings rather than the previous
		// values.
		if (md != null)
		{
			outer.trackInfoArtist = md.artist;
			outer.trackInfoAlbum = md.album;
			outer.trackInfoYear = md.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", 
                "MediaMetadata");
	}
}
