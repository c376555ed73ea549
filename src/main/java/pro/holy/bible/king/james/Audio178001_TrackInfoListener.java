/*
 * Receives metadata for one item and copies it, with the item's title and description, into the
 * outer activity's track-info fields, then clears infoTask and replaces dialog 3 with dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio178001_TrackInfoListener implements TrackInfoListener
{
	final Audio178001 outer;
	final AudioItem item;
	
	Audio178001_TrackInfoListener(Audio178001 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
    	outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with artist, album and year set to empty
		// strings.
		if(trackMetadata != null)
		{
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		}
		else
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
