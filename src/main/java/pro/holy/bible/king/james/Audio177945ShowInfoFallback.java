/*
 * Runnable for Audio177945 that opens dialog 2 using only the item's title and description. It
 * clears the activity's infoTask, removes dialog 3, empties the other info fields and logs the
 * error label to analytics.
 */
package pro.holy.bible.king.james;

final class Audio177945ShowInfoFallback
	implements Runnable
{
	private final AudioItem item;

	@Override public final void run()
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	Audio177945ShowInfoFallback(Audio177945 audio177945, AudioItem item)
	{
		owner = audio177945;
		this.item = item;
	}

	final Audio177945 owner;
}
