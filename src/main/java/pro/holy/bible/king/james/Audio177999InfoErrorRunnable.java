/*
 * Opens the track-info dialog with only the item's title and description, blanking artist, album,
 * year and shoutcast fields. Before that it removes dialog 3 and resets the options menu, and
 * afterwards it logs the error case to Analytics.
 */
package pro.holy.bible.king.james;

final class Audio177999InfoErrorRunnable implements Runnable {
	final Audio177999 outer;
	final AudioItem item;

	Audio177999InfoErrorRunnable(Audio177999 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissOptionsMenu();
		outer.refreshOptionsMenu();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
