/*
 * Fills the outer activity's track-info fields from the item alone, blanking the metadata fields,
 * clears infoTask, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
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
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		// Blanked so values from a previously shown track do not linger.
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
