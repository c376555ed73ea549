/*
 * Shows track info without tag metadata: it removes dialog 3, nulls the pending task and item,
 * takes only the item's title and description, empties every tag field, opens dialog 2 and logs an
 * error-labelled analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177968ShowInfoFallback implements Runnable
{
	Audio177968ShowInfoFallback(final Audio177968 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		audio.trackInfoTask = null; audio.trackInfoItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2); // track info dialog
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	private final Audio177968 audio;
	private final AudioItem item;
	
}
