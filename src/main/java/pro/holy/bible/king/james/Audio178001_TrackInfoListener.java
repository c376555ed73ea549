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
		// Dialog 3 is closed before dialog 2 opens; fields are set while edit mode is off, then
		// edit mode comes back on.
		outer.removeDialog(3);
    	outer.deactivateEditMode();
		outer.trackTitle = item.title;
		// Null metadata gives empty artist, album and year instead of nulls, so the dialog still
		// opens with the title and description.
		if(trackMetadata != null)
		{
			outer.trackArtist = trackMetadata.artist;
			outer.trackAlbum = trackMetadata.album;
			outer.trackYear = trackMetadata.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.activateEditMode();
		outer.showingTrackInfo = true;
		outer.updateControls();
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
