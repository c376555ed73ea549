package pro.holy.bible.king.james;

final class Audio178001_TrackInfoErrorRunnable implements Runnable
{
	final Audio178001 outer;
	final AudioItem item;
	
	Audio178001_TrackInfoErrorRunnable(Audio178001 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Same fields as a null-metadata result, but updateControls runs before the fields are
		// set, not after.
		outer.removeDialog(3);
		outer.deactivateEditMode();
		outer.updateControls();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.activateEditMode();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
